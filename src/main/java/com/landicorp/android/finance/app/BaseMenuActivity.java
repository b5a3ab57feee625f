/*
 * Base activity for menu screens that finish themselves after a period without touch or key input,
 * and that pass this outcome up a chain of sub-menus through activity results. The countdown is a
 * delayed message on a pausable handler that holds the activity weakly. Input, resume or regaining
 * focus restarts it; pause, losing focus or finishing removes it. A sub-menu returns either a
 * timeout result naming itself and the menu where the timer fired, or a back result naming the
 * menu to return to. Each parent keeps finishing until that menu is reached. While a transaction
 * runs, input is blocked until the transaction's finish callback fires.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaseMenuActivity extends Activity {
	/**
	 * MENU_RESULT_BACK and MENU_OPEN_REQUEST share a value, but one is a result code and the other
	 * a request code, so they are never compared with each other.
	 */
	private static final int MENU_RESULT_TIMEOUT = 0xFF00;
	private static final int MENU_RESULT_BACK = 0xFF01;
	private static final int MENU_OPEN_REQUEST = 0xFF01;
	private static final int WHAT_TIMEOUT = 21;
	/**
	 * In seconds; setTimeout converts it to milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 60;
	
	protected static final int USERINPUT_TOUCH = 1;
	protected static final int USERINPUT_KEY = 2;
	
	
	private String menuName;
	private PausableHandler idleHandler;
	private int timeout;
	private boolean isTimeoutEnabled;
	private boolean isCancelEnabled = true;
	private boolean isCommAutoHangup = true;
	private boolean isTransactionStarted;
	/**
	 * Input restarts the countdown only while the window has focus.
	 */
	private boolean focus = true;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	
	public String getMenuName() {
		return menuName;
	}
	
	
	/**
	 * Each menu in between passes this result on through onActivityResult until it reaches the
	 * menu whose menuName matches, which stays open.
	 */
	public void backToMenu(String menuName) {
		clearTimeoutInner();
		Intent intent = new Intent();
		intent.putExtra("menu", menuName);
		setResult(MENU_RESULT_BACK, intent);
		// Disabling timeouts before finishing stops a later restartTimeout from posting a new
		// message.
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}

	public void setCancelEnabled(boolean isCancelEnabled) {
		this.isCancelEnabled = isCancelEnabled;
	}

	public void setCommunicationAutoHandUp(boolean isEnabled) {
		this.isCommAutoHangup = isEnabled;
	}

	public void openSubMenu(Class<? extends BaseMenuActivity> menuClass) {
		Intent intent = new Intent(this, menuClass);
		this.startActivityForResult(intent, MENU_OPEN_REQUEST);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onAfterFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MENU_OPEN_REQUEST) {
			switch(resultCode) {
			case MENU_RESULT_TIMEOUT:
				// srcMenu is the menu whose timer fired, and menu is the direct child. Unless a
				// subclass returns true, this menu finishes too and keeps srcMenu, so every menu
				// in the chain reports the same origin.
				String menuName = data.getStringExtra("srcMenu");
				if (!onSubMenuTimeout(data.getStringExtra("menu"), menuName))
					finishOnMenuTimeout(menuName);
				break;
			case MENU_RESULT_BACK:
				menuName = data.getStringExtra("menu");
				// A menu with no name of its own never matches, so the result keeps moving up.
				if (!menuName.equals(this.menuName))
					backToMenu(menuName);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean onSubMenuTimeout(String subMenu, String srcMenu) {
		return false;
	}
	
	protected void finishOnMenuTimeout() {
		finishOnMenuTimeout(null);
	}
	
	/**
	 * With no source given, this menu is recorded as the origin. A timeout in "Sale" sends menu
	 * "Sale" and srcMenu "Sale".
	 */
	private void finishOnMenuTimeout(String srcMenu) {
		Intent intent = new Intent();
		intent.putExtra("menu", this.menuName);
		if (srcMenu == null) {
			intent.putExtra("srcMenu", this.menuName);
		} else {
			intent.putExtra("srcMenu", srcMenu);
		}
		setResult(MENU_RESULT_TIMEOUT, intent);
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}
	
	protected void onAfterFinish() {
		
	}
	
	/**
	 * By default, both touch and key input are blocked while a transaction started by
	 * executeTransaction runs.
	 */
	protected boolean isUserInputEnabled(int type) {
		return !isTransactionStarted;
	}

	private void initHandler() {
		if (idleHandler == null) {
			idleHandler = new MenuHandler(this);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isUserInputEnabled(USERINPUT_TOUCH)) {
			if (this.focus)
				restartTimeout();
			return super.dispatchTouchEvent(ev);
		}
		// Returning true consumes the event without dispatching it.
		return true;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isUserInputEnabled(USERINPUT_KEY)) {
			if (this.focus)
				restartTimeout();
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (isCancelEnabled) {
			if (keyCode == KeyEvent.KEYCODE_CLEAR) {
				this.finish();
				onAfterFinish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Converts seconds to milliseconds (60 becomes 60000) and restarts the countdown only if the
	 * value changed. It also re-enables timeouts that clearTimeout switched off. Calls made while
	 * the activity is finishing are ignored.
	 */
	public void setTimeout(int t) {
		if (!isFinishing()) {
			isTimeoutEnabled = true;
			boolean restartTimeout = this.timeout != t*1000;
			this.timeout = t*1000;
			initHandler();
			if (restartTimeout)
				restartTimeout();
		}
	}
	
	protected void onTimeout() {
		finishOnMenuTimeout();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus removes the pending message but leaves timeouts enabled, so regaining focus
		// starts a full new countdown.
		if (!hasFocus)
			clearTimeoutInner();
		else
			restartTimeout();
		this.focus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Unlike clearTimeoutInner, this also stops later input or focus changes from starting the
	 * countdown again.
	 */
	public void clearTimeout() {
		isTimeoutEnabled = false;
		clearTimeoutInner();
	}
	
	private void clearTimeoutInner() {
		if (idleHandler != null)
			idleHandler.removeMessages(WHAT_TIMEOUT);
	}
	
	public void restartTimeout() {
		if (isTimeoutEnabled && !isFinishing()) {
			if (idleHandler != null) {
				clearTimeoutInner();
				idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, this.timeout);
			}
		}
	}

	@Override
	protected void onResume() {
		// Relies on onCreate having created the handler through setTimeout. The handler starts
		// paused, so pending timeouts are held back until this call.
		idleHandler.resume();
		restartTimeout();
		// Hangs up the shared communication link on every resume unless
		// setCommunicationAutoHandUp(false) was called.
		if (isCommAutoHangup)
			Communication.getInstance().hangUp();
		super.onResume();
	}

	@Override
	protected void onPause() {
		idleHandler.pause();
		super.onPause();
		// Removes the pending timeout and marks the window unfocused.
		onWindowFocusChanged(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onPause already cleared focus, so this runs only if focus came back before stop.
		if (this.focus)
			clearTimeoutInner();
	}

	private static class MenuHandler extends PausableHandler {
		/**
		 * The weak reference keeps a pending message from holding a closed activity. The saved
		 * name identifies the activity in the log if it has been collected.
		 */
		WeakReference<BaseMenuActivity> mActivity;
		String activityTraceName;
		
		public MenuHandler(BaseMenuActivity act) {
			mActivity = new WeakReference<BaseMenuActivity>(act);
			activityTraceName = act.toString();
			pause();
		}
		
		@Override
		public void handleMessage(Message msg) {
			BaseMenuActivity act = mActivity.get();
			switch(msg.what) {
			case WHAT_TIMEOUT:
				if (act == null) {
					Log.w("BaseMenuActivity", "find invalid timeout event!" + activityTraceName);
					break;
				}
				act.clearTimeoutInner();
				act.onTimeout();
				break;
			}
		}
	}

	protected void executeTransaction(String t) {
		// The flag rejects a second start until the finish listener resets it.
		if (!isTransactionStarted) {
			isTransactionStarted = true;
			FinanceApplication application = (FinanceApplication) getApplication();
			DefaultTransactionContext context = application.createTransactionContext(this, this);
			Transaction transaction = application.createTransaction(t);
			DeviceService.logout();
			application.executeTransaction(this, transaction, context, new Transaction.OnTransactionFinishListener() {
				
				@Override
				public void onTransactionFinish(String result) {
					isTransactionStarted = false;
				}
			});
		}
	}

	protected PausableHandler getIdleHandler() {
		return idleHandler;
	}
	
	/**
	 * Serves a fixed list of page views. Each view is its own key object, so isViewFromObject
	 * compares by identity.
	 */
	class MenuPagerAdapter extends PagerAdapter
	{
		private ArrayList<View> pageViews = new ArrayList<View>(); 
	
		public MenuPagerAdapter() { }
		
		@Override
		public int getCount() {
			return pageViews.size();
		}
	
		public void addView(View v){ pageViews.add(v); }
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	
		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}
	
		@Override
		public void destroyItem(View container, int position, Object object){
			((ViewPager)container).removeView(pageViews.get(position));
		}
	
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager)container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}
	
	/**
	 * Does nothing when the title is null or no AnimationManager is registered.
	 */
	protected void overridePendingTransition(String title) {
		if (title != null) {
			AnimationManager aniManager = AnimationManager.getDefaultInstance();
			if (aniManager != null) {
				aniManager.overridePendingTransition(this, title);
			}
		}
	}
}
