/*
 * Base activity for each transaction step screen. On create it registers with the application's
 * transaction context and takes the context's main handler, plus the PBOC UI handler when a PBOC
 * transaction exists. It then arms a 60-second input timeout on its own pausable handler, which
 * also carries interval ticks, relogin retries and delayed runnables. Input events restart the
 * timeout while the window has focus, and pause and resume pause or resume the handlers. A step
 * ends through finish: the result goes to the context's finishUIStep, or in local mode to the
 * parent that opened it with startLocalActivityForResult, whose view hosts the child's window.
 */
package com.landicorp.android.finance.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.ProxyTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.DataFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must call super.onCreate first: the context fields stay null until it runs, and
 * onStart expects the idle handler that setTimeout creates there.
 */
public class TransactionStepActivity extends ActivityGroup {
	/**
	 * 每一步界面都必须继承的类，用来方便对交易流程的控制
	 * @category Transaction_UI
	 */
	
	private static final int WHAT_TIMEOUT = 21;
	/**
	 * Seconds; setTimeout stores milliseconds, so the default becomes 60000.
	 */
	private static final int DEFAULT_TIMEOUT = 60;//默认超时时间为60s
	private static final int WHAT_INTERVAL = 22;
	/**
	 * Input restarts the timeout only while this is true; onWindowFocusChanged updates it after
	 * clearing or restarting.
	 */
	private boolean focus = true;
	
	private boolean isLocalMode = false;//是否本地Activity
	/**
	 * The parent sets this true in startLocalActivityForResult and finish sets it false; in local
	 * mode isActive reads it instead of asking the context.
	 */
	private boolean isLocalActive=false;//本Activity是否是该Local Activity Group的top
	private TransactionStepActivity prevActivity;//从哪一个Activity打开该ACtivity,isLocalMode=true才有效
	/**
	 * True on a parent while one of its local child steps is shown.
	 */
	private boolean isLocalActivityFocus;//表明是否有Local Activity正处于Group的栈顶
	/**
	 * Request code echoed back through onLocalActivityResult; it is also the child's id in the
	 * LocalActivityManager.
	 */
	private int requestId;//标识请求Id
	
	/**
	 * Holds the activity weakly, so queued messages don't keep a destroyed step alive.
	 */
	private static class UIHandler extends PausableHandler{
		WeakReference<TransactionStepActivity> mActivity;

		public UIHandler(TransactionStepActivity act){
			mActivity = new WeakReference<TransactionStepActivity>(act);
			// Starts paused, so nothing is delivered until onResume calls resumeAllHandlers.
			pause();
		}

		@Override
		public void handleMessage(Message msg) {
			TransactionStepActivity act = mActivity.get();
			if (act == null) {
				Log.w(TAG, "find invalid timeout event!");
				return;
			}
			// A non-local step drops its messages while the context says another UI is active;
			// local steps skip this check.
			if (!act.isLocalMode && !act.transactionContext.isUIActive(act)) {
				return;
			}
			if(msg.what == WHAT_TIMEOUT){
				// The timeout is one-shot: pending timeout messages are removed before onTimeout
				// runs.
				act.clearTimeoutInner();
				act.onTimeout();
			}
			else if(msg.what == WHAT_INTERVAL){
				// Re-posted before onInterval is called, so ticks repeat every interval ms until
				// clearInterval removes them.
				sendEmptyMessageDelayed(WHAT_INTERVAL, act.interval);
				act.onInterval();
			}
		}
	}
	
	/**
	 * Created lazily by initHandler and shared by the timeout, interval, relogin retries and
	 * runOnUiDelayed.
	 */
	private PausableHandler idleHandler;
	/**
	 * Armed flag; restartTimeout does nothing while it is false.
	 */
	private boolean timeoutStarted;
	/**
	 * Both values are in milliseconds.
	 */
	private int timeout;
	private int interval ;
	private static final String TAG = "TransactionStepActivity";
	private Runnable reloginProcess;
	
	public TransactionStepActivity(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application must be a FinanceApplication or this cast throws.
		FinanceApplication application = (FinanceApplication) getApplication();
		transactionContext = application.getTransactionContext();
		currentTransaction = application.getCurrentTransaction();
		transactionContext.registerUI(this);
		transactionMainHandler = transactionContext.getMainHandler();
		PBOCTransaction pboc = transactionContext.getPBOCTransaction();
		if(pboc != null){
			pbocUiHandler = pboc.getUIHandler();
		}
		// Also creates idleHandler through initHandler.
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	private void initHandler(){
		if(idleHandler == null)
			idleHandler = new UIHandler(this);
	}
	
	protected boolean isLocalActivityFocus(){
		return isLocalActivityFocus;
	}
	
	protected boolean isActive(){
		if(isLocalMode)
			return isLocalActive;
		else
		    return transactionContext.isUIActive(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When this step is not active, input is consumed and never reaches the views.
		if (!isActive())
			return true;
		if (focus)
			restartTimeout();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!isActive())
			return true;
		if (focus)
			restartTimeout();
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 设置用户输入的超时时间。时间为0表示无超时（单位为秒）.该时间初始默认值为DEFAULT_TIMEOUT
	 * @category Transaction_UI
	 * @param seconds
	 */
	public void setTimeout(int seconds) {
		// Zero disarms the timeout entirely.
		if (seconds == 0) {
			clearTimeout();
		} else if (!this.isFinishing()) {
			timeoutStarted = true;
			 // For example, the default 60 gives 60000; calling setTimeout(60) again keeps the
			 // running countdown, while setTimeout(30) restarts it at 30000.
			 boolean willRestart = timeout != seconds * 1000; //timeout值如果改变，重新计时
			 timeout = seconds * 1000;
			 initHandler();
			if (willRestart)
				restartTimeout();
		}
	}
	
	/**设置监视本TransactionUI，时间间隔为值的毫秒数，之后每隔该毫秒数对其进行检查。值onInterval由用户自定义检测方法
	 * @category Transaction_UI
	 * @param msec 单位为毫秒
	 */
	public void setInterval(int msec){
		interval = msec;
		// The first tick arrives after msec milliseconds; UIHandler re-posts each later one.
		idleHandler.sendEmptyMessageDelayed(WHAT_INTERVAL, interval);
	}
	
	/**
	 * 子类可以覆盖该函数来处理用户输入的超时事件。请尽快结束调用，否则会引起事件的延迟。
	 * @category Transaction_UI
	 */
	public void onTimeout() {
		finish("timeout");
	}
	
	/**
	 * 用户重载函数，调用setInterval设置监视后，系统会按设置的间隔定时调用本函数。
	 * @category  Transaction_UI
	 */
	public void onInterval(){};
	
	/**
	 * 清除由setInterval设置的监视事件
	 */
	public void clearInterval(){
		if (idleHandler != null && interval>0) {
			idleHandler.removeMessages(WHAT_INTERVAL);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus drops the pending timeout but keeps it armed, so regaining focus starts a
		// full new countdown.
		if (!hasFocus) {
			clearTimeoutInner();
		} else {
			restartTimeout();
		}
		focus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 清除用户输入的超时功能
	 * @category Transaction_UI
	 */
	public void clearTimeout() {
		clearTimeoutInner();
		// Unlike clearTimeoutInner, this also disarms, so later input and focus changes no longer
		// restart the countdown.
		timeoutStarted = false;
	}

	private void clearTimeoutInner() {
		if (idleHandler != null && timeout > 0) {
			idleHandler.removeMessages(WHAT_TIMEOUT);
		}
	}

	/**
	 * 重新启动用户输入时的检测
	 * @category Transaction_UI
	 */
	public void restartTimeout() {
		if (timeoutStarted && timeout != 0&&!isFinishing() && idleHandler != null) {
			// Removing first keeps at most one timeout message queued.
			clearTimeoutInner();
			idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, timeout);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only restarts a countdown that was already pending.
		if (idleHandler.hasMessages(WHAT_TIMEOUT)) {
			restartTimeout();
		}
		try{
			// Login failures are printed and ignored here; reloginDeviceService retries.
			DeviceService.login(this);
		}
		catch(ServiceOccupiedException e){
			e.printStackTrace();
		}
		catch(ReloginException e){
			e.printStackTrace();
		}
		catch(UnsupportMultiProcess e){
			e.printStackTrace();
		}
		catch(RequestException e){
			e.printStackTrace();
		}
		
		Intent intent = getIntent();
		// This extra is set by startLocalActivityForResult.
		isLocalMode = intent.getBooleanExtra("__inner_local_mode__", false);
		// The instanceof check stops a second wrap when onStart runs again on a reused child.
		if(isLocalMode && !(transactionContext instanceof ProxyTransactionContext)) {//本地模式，接管参数
			final Bundle extras = intent.getExtras();
			// Parameters come from the intent extras captured at this point; the other calls keep
			// ProxyTransactionContext behaviour.
			transactionContext = new ProxyTransactionContext(transactionContext) {
				@Override
				public String getParameter(String name) {
					return extras.getString(name);
				}
				
				@Override
				public void grantParameters(Object target) {
					try {
						// Copies each declared String member that has a non-null extra of the same
						// name; a reflection failure is printed and ends the loop, so later
						// members are skipped.
						List<String> memberNames = DataFactory.getDeclaredStringMemberNames(target);
						for(String name: memberNames) {
							String value = extras.getString(name);
							if(value != null) {
								DataFactory.setMemberValue(target, name, value);
							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();	
					} catch (InvocationTargetException e) {
						e.printStackTrace();	
					}
				}

				@Override
				public Map<String, String> getAllParameters() {
					// Returns a new empty map, not the extras.
					return new HashMap<String, String>();
				}
			};
		}
	}
	
	/**
	 * 结束当前界面，将结果传递给交易上下文（本地模式下传递给打开本界面的Activity）
	 * @category Transaction_UI
	 * @param result
	 */
	protected void finish(String result){
		// Timers stop first so no timeout or tick fires during the handover.
		clearTimeoutInner();
		clearInterval();
		if(isLocalMode){
			// The manager is not told, so the lifecycle calls are made directly. onPause runs
			// while isLocalActive is still true, so it pauses the shared handlers; the parent's
			// resumeAllHandlers resumes them.
			onPause();
			onStop();
			isLocalActive = false;
			prevActivity.isLocalActivityFocus = false;
			prevActivity.restartTimeout();
			prevActivity.resumeAllHandlers();
			// The default onLocalActivityResult finishes the parent with the same result, so a
			// result climbs the chain of local steps.
			prevActivity.onLocalActivityResult(requestId, result, null);
		}
		else if (transactionContext != null) {
			// A step the context does not see as active cannot finish, so repeated finish calls
			// after the handover are logged and dropped.
			if (!transactionContext.isUIActive(this)) {
				Log.e(TAG, "----------------------is not active-----------------"+this.getClass());
				return;
			}
			// The result passes through onFinish before the context sees it.
			transactionContext.finishUIStep(this, onFinish(result));
		}
	}
	
	/**
	 * 继承类的onFinish覆盖函数，在finish函数调用后，通过此函数可以对结果进行处理，并输出给交易流程
	 * @param result 与finish的result参数一致
	 * @return
	 */
	protected String onFinish(String result){
		return result;
	}
	
	/**
	 * 功能等同于finish("success");
	 * @category Common
	 */
	protected void next(){
		finish("success");
	}
	
	/**
	 * 功能等同于finish("quit");
	 * @category Common
	 */
	protected void quit(){
		finish("quit");
	}
	
	/**
	 * 功能等同于finish("back");
	 * @category Common
	 */
	protected void back(){
		finish("back");
	}
	
	protected TransactionContext getTransactionContext(){
		return transactionContext;
	}
	
	/**
	 * 用同 getTransactionContext().setValue(key,value);
	 * @category Context
	 * @param key
	 * @param value
	 */
	protected void setContextValue(String key,String value){
		getTransactionContext().setValue(key, value);
	}
	
	/**
	 * 从上下文对象中赋值给当前Activity的同名成员。
	 * @category Context
	 * @Exception 当Activity未创建成功时，抛出IllegalStateException异常
	 */
	protected void grantParametersFromContext(){
		if (transactionContext == null)
			throw new IllegalStateException("Activity未创建成功，请检查是否未调用super.onCreate");
		transactionContext.grantParameters(this);
	}
	
	/**
	 * 从上下文对象中赋值给当前Activity的同名成员。
	 * @param claz 功能等同于getTransactionContext().grantParameters(claz,this);
	 * @category Context
	 */
	protected void grantParametersFromContext(Class<? extends TransactionStepActivity> claz){
		if (transactionContext == null)
			throw new IllegalStateException("Activity未创建成功，请检查是否未调用super.onCreate");
		transactionContext.grantParameters(claz,this);
	}
	
	/**
	 *	从TransactionContext中获取参数
	 * @category Common
	 * @param key 参数名
	 * @param defaultValue 参数未找到时使用的默认值
	 * @return 参数未找到时，返回默认值
	 */
	protected String getParameterFromContext(String key,String defaultValue){
		String value=transactionContext.getParameter(key);
		// Only null falls back; an empty string is returned as is.
		return value!=null?value:defaultValue;
	}
	/**
	 * 从TransactionContext中获取参数,如不存在，则使用默认值
	 * @category Common
	 * @param key 参数名
	 * @param defaultValue 参数默认值：参数值为"true"或"false"时才有效，其它值均返回默认值
	 * @return 参数未找到时，返回默认值
	 */
	protected boolean getParameterFromContext(String key,boolean defaultValue){
		String v=transactionContext.getParameter(key);
		if(v!=null){
			// Case-sensitive: "TRUE" or "1" yields the default.
			if(v.equals( "true"))
				return true;
			else if(v.equals("false"))
				return false;
			else 
				return defaultValue;
		}
		else
			return defaultValue;
	}
	
	/**
	 * 从TransactionContext中获取参数,如不存在或参数无效（非数值型），则使用默认值
	 * @category Common
	 * @param key 参数名
	 * @param defaultValue 参数默认值：参数值非数值时返回默认值
	 * @return 参数未找到时，返回默认值
	 */
	protected int getParameterFromContext(String key,int defaultValue){
		String v=transactionContext.getParameter(key);
		if(v!=null){
			try{
				
				// For example, "42" gives 42, while " 42", "4.2" or a value beyond the int range
				// falls to the default.
				return Integer.parseInt(v);
			}
			catch(NumberFormatException ex){
				
			}
		}
		return defaultValue;
	}
	
	/**
	 * 功能等同于 getTransactionContext().getAttribute("name");
	 * @category Context
	 * @return
	 */
	protected String getTransactionName(){
		return getTransactionContext().getAttribute("name");
	}
	
	private PausableHandler transactionMainHandler;
	private PausableHandler pbocUiHandler;
	private TransactionContext transactionContext;
	private Transaction currentTransaction;
	
	@Override
	protected void onResume() {		 
		// Handlers resume before super.onResume.
		resumeAllHandlers();
		System.gc();
		super.onResume();
		
		try{
			DeviceService.login(this);
		}
		catch(ServiceOccupiedException e){
			e.printStackTrace();
		}
		catch(ReloginException e){
			e.printStackTrace();
		}
		catch(UnsupportMultiProcess e){
			e.printStackTrace();
		}
		catch(RequestException e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		// The idle handler is always paused; the shared transaction handlers are paused only while
		// this step is active, so an inactive step doesn't stall another's.
		if(idleHandler != null){
			idleHandler.pause();
		}
		if(isActive()) {
			if(pbocUiHandler != null){
				pbocUiHandler.pause();
			}
			if(transactionMainHandler != null){
				transactionMainHandler.pause();
			}
		}
		super.onPause();
		// Clears the pending timeout and marks the window unfocused.
		onWindowFocusChanged(false);
	}

	private void resumeAllHandlers(){
		if(idleHandler != null){
			idleHandler.resume();
		}
		if(isActive()) {
			if(pbocUiHandler != null){
				pbocUiHandler.resume();
			}
			if(transactionMainHandler != null){
				transactionMainHandler.resume();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key finishes the step with "back" instead of the default close.
		back();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearTimeout();
		clearInterval();
	}
	
	/**
	 * 获取当前交易对象
	 * @return
	 */
	protected Transaction getCurrentTransaction(){
		return currentTransaction;
	}

	
	/**判断交易是否处于PBOC交易流程中
	 * @return 在PBOC环节，返回true，否则返回false
	 */
	public boolean isInEmvProcess() {
		return transactionContext
				.getPBOCTransaction() != null;
	}
	
	/**
	 * 获取当前Activity的ContentView
	 * @return
	 */
	public View getContentView(){
		// The first child of the content frame, that is, the view set by setContentView.
		return ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
	}
	
	/**
	 * 获取根ContentView,即findViewById(android.R.id.content)
	 * @return
	 */
	public ViewGroup getRootView(){
		return (ViewGroup)this.findViewById(android.R.id.content);
	}
	
	/**
	 * 使用pageName标识的进入动画设置下一个ContentView 
	 * @param nextContentView
	 * @param pageName 动画名前缀：使用pageName.next.in,pageName.next.out；为null时使用next.in,next.out 
	 */
	public final void setNextContentView(View nextContentView,String pageName){
		startContentViewInner(nextContentView, pageName, "next");
	}
	
	/**
	 * 使用pageName标识的退出动画设置下一个ContentView 
	 * @param prevContentView
	 * @param pageName 动画名前缀：使用pageName.back.in,pageName.back.out；为null时使用back.in,back.out 
	 */
	public final void setPrevContentView(View prevContentView, String pageName){
		startContentViewInner(prevContentView, pageName, "back");
	}
	
	/**
	 * @category Common 
	 * @param nextActivityClass
	 * @param requestCode
	 */
	public final <T extends TransactionStepActivity> T startLocalActivityForResult(Class<T> nextActivityClass, int requestCode, String pageName, Bundle extras){
		// The child's id is the request code as a string, so the same code reuses an existing
		// child.
		TransactionStepActivity nextActivity = (TransactionStepActivity)getLocalActivityManager().getActivity("" + requestCode);
		View view;
		if(nextActivity != null){
			view = nextActivity.getWindow().getDecorView();
			Intent nextIntent = nextActivity.getIntent();
			if(extras != null)
				nextIntent.putExtras(extras);
			// A reused child gets its lifecycle calls directly, and its new extras are merged into
			// its existing intent.
			nextActivity.onStart();			
			nextActivity.onResume();
		}
		else{
			Intent intent = new Intent(this, nextActivityClass);
			if(extras != null)
				intent.putExtras(extras);
			// Marks the child as local, so its onStart installs the proxy context.
			intent.putExtra("__inner_local_mode__", true);
			view = getLocalActivityManager().startActivity("" + requestCode, intent).getDecorView();
			nextActivity = (TransactionStepActivity)getLocalActivityManager().getActivity("" + requestCode);
			resumeAllHandlers();
		}
		// The parent stops its own timers while the child is shown; the child's finish restarts
		// the parent's timeout.
		isLocalActivityFocus = true;
		nextActivity.isLocalActive = true;
		nextActivity.prevActivity = this;
		nextActivity.requestId = requestCode;
		clearTimeoutInner();
		clearInterval();
		// The child's decor view becomes this activity's content, using the "next" animation.
		setNextContentView(view, pageName);
		return (T)nextActivity;
	}
	
	protected void onLocalActivityResult(int requestCode, String result, Bundle extras){
		finish(result);
	}
	
	private void startContentViewInner(final View nextContentView, String pageName, String type){
		int inAnim = 0;
		int outAnim = 0;
		if(AnimationManager.getDefaultInstance() != null){
			if(pageName != null){
				// Names such as "pay.next.in"; ids of 0 for both mean no animation.
				inAnim = AnimationManager.getDefaultInstance().getAnimationByName(pageName + "." + type + ".in");
				outAnim = AnimationManager.getDefaultInstance().getAnimationByName(pageName + "." + type + ".out");
			}
			else if(!"none".equals(pageName) ){
				inAnim = AnimationManager.getDefaultInstance().getAnimationByName(type + ".in");
				outAnim = AnimationManager.getDefaultInstance().getAnimationByName(type + ".out");
			}
		}
		startContentViewInner(nextContentView, inAnim, outAnim);
	}
	
	private void startContentViewInner(final View nextContentView, final int animIn, final int animOut){
		// Without animation the view is set directly.
		if (animIn == 0 && animOut == 0) {
			setContentView(nextContentView);
		} 
		else {
			final View view = nextContentView;
			final View currentView = getContentView();
			// Proxy that paints the old content, so it can be animated after the real view is
			// replaced.
			final View curImage = new View(this){
				@Override
				protected void onDraw(Canvas canvas) {
					currentView.draw(canvas);
				}
			};
			// The new view is added invisibly to the root so it gets laid out before nextImage
			// draws it.
			nextContentView.setVisibility(View.INVISIBLE);
			// 下一视图已是当前视图时不重复添加
			if(view != currentView)
				getRootView().addView(nextContentView);
			// Posting lets that layout pass finish first.
			currentView.post(new Runnable() {
				@Override
				public void run() {
					final View nextImage = new View(TransactionStepActivity.this){
						@Override
						protected void onDraw(Canvas canvas) {
							view.draw(canvas);
						}
					};
					final AbsoluteLayout layout = new AbsoluteLayout(TransactionStepActivity.this);
					// Both proxies are stacked in a fresh layout, with nextImage on top.
					setContentView(layout);
					layout.addView(curImage);
					layout.addView(nextImage);
					Animation.AnimationListener onAnimationDone = new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							// At the end the real view is detached from the root, set as content
							// and shown.
							getRootView().removeView(nextContentView);
							setContentView(nextContentView);
							nextContentView.setVisibility(View.VISIBLE);
						}
					};
					Animation anim = null;
					if (animIn != 0) {
						anim = AnimationUtils.loadAnimation(
								TransactionStepActivity.this, animIn);
						// Fixed at 300 ms, whatever the resource says.
						anim.setDuration(300);
						nextImage.startAnimation(anim);
					}
					if (animOut != 0) {
						if (animIn == 0) {
							// With only an out animation, the old image is raised above the new
							// one so it can be seen leaving.
							curImage.bringToFront();
						}
						anim = AnimationUtils.loadAnimation(
								TransactionStepActivity.this, animOut);
						anim.setDuration(300);
						curImage.startAnimation(anim);
					}
					// The listener goes on the last loaded animation: the out animation when
					// present, otherwise the in animation.
					if (anim != null) {
						anim.setAnimationListener(onAnimationDone);
					}
				}
			});
		}
	}
	
	/**
	 * 如果在PINPad上登录失败，使用此函数重新登录。尝试登录的逻辑执行对象为Runnable的run函数
	 * @category Common
	 * @param timeout  超时时间ms,当超过timeout还未登录上，则尝试终止登录 。如timeout值设为0,则一直尝试，直到退出
	 */
	protected void reloginDeviceService(final long timeout){
		// Captured once, so every retry measures against the first attempt.
		final long startTime=System.currentTimeMillis();
		reloginProcess=new Runnable(){
			@Override
			public void run() {
				// Stops after the timeout expires or once finishing; with timeout 0 it never
				// expires. For example, with 5000 attempts continue until 5000 ms after the first.
				if(!(timeout==0||startTime+timeout>=System.currentTimeMillis())||isFinishing())
					return;
				try{
					DeviceService.login(getBaseContext());
					// Called only when login returned without an exception.
					onReloginSuccess();
				}
				catch(ServiceOccupiedException e){
					e.printStackTrace();
				}
				catch(ReloginException e){
					e.printStackTrace();
				}
				catch(UnsupportMultiProcess e){
					e.printStackTrace();
				}
				catch(RequestException e){
					// 100ms后重试登录
					initHandler();
					// Only a RequestException schedules a retry, 100 ms later on idleHandler; the
					// other exceptions end the attempts.
					idleHandler.postDelayed(this, 100);
				}
			}
		};
		// The first attempt runs at once on the caller's thread.
		reloginProcess.run();
	}
	
	/**
	 * 重登录成功的回调函数
	 */
	protected void onReloginSuccess(){}
	
	/**
	 * 在UI线程中延迟delayed毫秒运行Runnable r
	 * @category Common
	 * @param r
	 * @param delayed
	 */
	protected void runOnUiDelayed(Runnable r,long delayed){
		initHandler();
		// Runs on idleHandler, so it shares that handler's pause and resume with the timeout
		// messages.
		idleHandler.postDelayed(r, delayed);
	}
	
	/**
	 * 移除在UI线程未运行的Runnable
	 * @category Common
	 * @param r
	 */
	protected void removeUiCallbacks(Runnable r){
		if(idleHandler!=null){
			idleHandler.removeCallbacks(r);
		}
	}
	/**
	 * 获取本Activity的IdleHandler
	 * @category [Common] 
	 * @return
	 */
	protected PausableHandler getIdleHandler(){
		initHandler();
		return idleHandler;
	}
	
	/**
	 * 取Activity的Hashcode(不建议重写)
	 * @category Context
	 */
	@Override
	public final int hashCode() {
		// Final, so the hash stays the inherited Object hash in every subclass.
		return super.hashCode();
	}

}
