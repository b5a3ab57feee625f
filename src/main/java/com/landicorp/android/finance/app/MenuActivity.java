/*
 * A base menu screen that shows pages of icon grids in a ViewPager and turns a grid tap, a bound
 * button click or a digit key into either a transaction run or a subclass callback. A subclass
 * calls addGridView to start a page, then the add...Item methods fill that page's item list and
 * its position-to-transaction map, which stay current until the next page is added. The pager
 * adapter stores each page's view, items and map together, so key shortcuts can look up the
 * visible page. onButtonClicked dispatches a mapped name to executeTransaction, which sets a
 * started flag that blocks further clicks and input until the finish listener clears it.
 */
package com.landicorp.android.finance.app;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MenuActivity extends BaseMenuActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Set while a transaction runs; it stops onButtonClicked, a second executeTransaction and user
	 * input until the finish listener clears it.
	 */
	private boolean isTransactionStarted;
	private boolean isThrowTransactionTimeout;
	private MenuPagerAdapter adapter = new MenuPagerAdapter();
	private ViewPager viewPager;
	/**
	 * Grid position or view id of the click that started the transaction, passed to
	 * onTransactionContextCreate; set to -1 once executeTransaction returns.
	 */
	private int lastButtonId;
	/**
	 * Item list and transaction map of the page most recently added by addGridView; the add...
	 * methods write into these, so they are null before the first addGridView or after clearPages.
	 */
	private Map<Integer, String> currentButtonMap;
	private List<HashMap<String, Object>> currentItems;
	/**
	 * When true, shortcuts fire on key release instead of key press.
	 */
	private boolean isShortcutInKeyUp;
	private boolean isShortcutEnabled;
	private boolean autoDeviceLogout = true;

	/**
	 * The new empty adapter is only attached to the pager by the next addGridView call.
	 */
	protected void clearPages() {
		currentItems = null;
		currentButtonMap = null;
		adapter = new MenuPagerAdapter();
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		// Logs the device out on every pause unless setAutoDeviceLogout(false) was called.
		if(isAutoDeviceLogout()){
			DeviceService.logout();
		}
	}



	protected void addGridView(int paperId, int pageLayout, int gridViewId,
			int itemLayout, int itemImageId, int itemTextId) {
		viewPager = (ViewPager) findViewById(paperId);
		viewPager.setOnPageChangeListener(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(pageLayout, null);
		viewPager.setAdapter(adapter);

		GridView gridview = (GridView) v.findViewById(gridViewId);

		// Fresh per page and captured by the listeners below; later add... calls reach this same
		// list through currentItems.
		final List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		final Map<Integer, String> buttonMap = new HashMap<Integer, String>();

		SimpleAdapter saImageItems = new SimpleAdapter(this, items,
				itemLayout, new String[] { "image", "text" }, new int[] {
						itemImageId, itemTextId }) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Items added with an icon path carry a "drawable" entry rather than an "image"
				// resource id, so the icon is set on the image view here; the item layout's root
				// must then be a RelativeLayout for the cast to succeed.
				Object bmp = items.get(position).get("drawable");

				View view;

				if (bmp != null) {

					view = (RelativeLayout) super.getView(position, convertView, parent);

					ImageView imageView = (ImageView) view
							.findViewById(itemImageId);

					imageView.setImageDrawable((Drawable) bmp);
				} else {
					view = super.getView(position, convertView, parent);
				}

				return view;
			}
		};
		gridview.setAdapter(saImageItems);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemIndex, long id) {
				// The grid position serves as the button id, because transaction items were mapped
				// by their position in items.
				onButtonClicked(items, buttonMap, itemIndex);

			}
		});

		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (isShortcutEnabled) {
					// key "1" selects the first item
					final int pos = keyCode - KeyEvent.KEYCODE_1;

					final int wantedAction = isShortcutInKeyUp ? KeyEvent.ACTION_UP
							: KeyEvent.ACTION_DOWN;
					// Only the configured action triggers a click, yet any key is consumed while
					// shortcuts are enabled.
					if (pos >= 0 && pos <= 8 && event.getAction() == wantedAction) {
						if (pos < items.size()) {
							onButtonClicked(items, buttonMap, pos);
						}
					}
					return true;
				} else {
					return false;
				}
			}
		});

		viewPager.getCurrentItem();

		// The page's view, items and map go in at the same index; notifyDataSetChanged makes the
		// pager see the new page count.
		adapter.addView(v, items, buttonMap);
		adapter.notifyDataSetChanged();

		currentItems = items;
		currentButtonMap = buttonMap;

	}

	protected void setUseShortcutInKeyUp() {
		isShortcutInKeyUp = true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key events that reach the activity are handled on release or on press, never both,
		// according to isShortcutInKeyUp.
		if (isShortcutInKeyUp && onShorut(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isShortcutInKeyUp && onShorut(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uses the page the pager currently shows. Example: on a page with 4 items, key 5 gives pos 4,
	 * which is not below 4, so it returns false and default key handling continues.
	 */
	private boolean onShorut(int keyCode, KeyEvent event) {
		if (isShortcutEnabled) {
			final int pageNo = viewPager.getCurrentItem();
			final int itemsSize = adapter.getPageSize(pageNo);

			// key "1" selects the first item
			final int pos = keyCode - KeyEvent.KEYCODE_1;

			if (pos >= 0 && pos <= 8) {
				if (pos < itemsSize) {

					final List<HashMap<String, Object>> items = adapter
							.getPageItems(pageNo);
					final Map<Integer, String> buttonMap = adapter
							.getPageButtonMap(pageNo);

					onButtonClicked(items, buttonMap, pos);
					return true;
				}
			}
		}
		return false;
	}

	protected void addNormalItem(String text, String iconPath) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", "normal");
		// Drawable.createFromPath returns null when the file cannot be decoded; the grid then
		// falls back to the plain SimpleAdapter view.
		map.put("drawable", Drawable.createFromPath(iconPath));
		map.put("text", text);

		currentItems.add(map);
	}

	protected void addNormalItem(String text, int iconId) {
		addControlItem(text, iconId, "normal");
	}

	protected void addMenuItem(String text, int iconId,
			Class<? extends BaseMenuActivity> menuClass) {
		// The stored class is what openSubMenu receives when this item is clicked.
		addControlItem(text, iconId, "menu").put("class", menuClass);
	}

	private Map<String, Object> addControlItem(String text, int iconId,
			String type) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("image", iconId);
		map.put("text", text);

		currentItems.add(map);
		return map;
	}

	protected void addTransactionItem(String transactionName, String text,
			int iconId) {
		// Maps the index the item is about to take, so it must come before the add. Example: with
		// 3 items present, the name is mapped to 3 and the new item lands at index 3.
		currentButtonMap.put(currentItems.size(), transactionName);
		addNormalItem(text, iconId);
	}

	protected void addTransactionItem(String transactionName, int iconId) {
		addTransactionItem(transactionName, transactionName, iconId);
	}

	protected void addTransactionItem(String transactionName, String text,
			String iconPath) {
		currentButtonMap.put(currentItems.size(), transactionName);
		addNormalItem(text, iconPath);
	}

	protected void addTransactionItem(String transactionName, String iconPath) {
		addTransactionItem(transactionName, transactionName, iconPath);
	}

	/**
	 * Here the key is a view id rather than a grid position; because the map holds that id,
	 * onButtonClicked finds the name without indexing items.
	 */
	protected void bindTransaction(final int buttonId, String transactionName) {
		if (currentButtonMap == null) {
			currentButtonMap = new HashMap<Integer, String>();
		}
		currentButtonMap.put(buttonId, transactionName);
		final Map<Integer, String> buttonMap = currentButtonMap;
		final List<HashMap<String, Object>> items = currentItems;
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onButtonClicked(items, buttonMap, buttonId);

			}
		});
	}

	protected void onButtonClicked(
			final List<HashMap<String, Object>> items,
			final Map<Integer, String> buttonMap, final int buttonId) {
		// Clicks are ignored while a transaction is running.
		if (isTransactionStarted) {
			return;
		}

		// A mapped transaction name wins. Otherwise the item's type decides: "normal" passes its
		// text to onNormalItemClick, "menu" opens its stored class, and an item with no type shows
		// a short message with the button id and text.
		String transactionName = buttonMap.get(buttonId);
		if (transactionName == null) {
			String itemType = (String) items.get(buttonId).get("type");

			if (itemType != null) {
				if ("normal".equals(itemType)) {
					onNormalItemClick(items.get(buttonId).get("text")
							.toString());
				} else if ("menu".equals(itemType)) {
					openSubMenu((Class<? extends BaseMenuActivity>) items.get(buttonId).get("class"));
				}
			} else {
				Toast.makeText(this,
						"暂不支持此交易!" + "按钮[" + buttonId + "]"
								+ items.get(buttonId).get("text").toString(),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			// The subclass can veto the run; lastButtonId is only meaningful during the
			// executeTransaction call.
			if (onTransactionItemClick(transactionName)) {
				lastButtonId = buttonId;
				executeTransaction(transactionName);
				lastButtonId = -1;
			}
		}

	}

	/**
	 * A "timeout" result sends the pager back to its first page.
	 */
	protected void onTransactionFinish(String result) {
		if (result.equals("timeout")) {
			viewPager.setCurrentItem(0);
		}
	}

	/**
	 * Return true to let the named transaction run.
	 */
	protected abstract boolean onTransactionItemClick(String transactionName);

	protected abstract void onNormalItemClick(String key);

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int pageNo, float progress, int pixel) {
	}

	@Override
	public void onPageSelected(int pageNo) {

	}

	/**
	 * Example: with page 2, the pager's current item becomes page 2.
	 */
	public void scrollToPage(int pageNo) {
		viewPager.setCurrentItem(pageNo);
	}

	/**
	 * When true, a "timeout" result also calls finishOnMenuTimeout after onTransactionFinish.
	 */
	public boolean isThrowTransactionTimeout() {
		return isThrowTransactionTimeout;
	}

	public void setThrowTransactionTimeout(boolean isThrowTransactionTimeout) {
		this.isThrowTransactionTimeout = isThrowTransactionTimeout;
	}

	/**
	 * Keeps three parallel lists indexed by page number; addView appends to all three, so index i
	 * in each belongs to the same page.
	 */
	class MenuPagerAdapter extends PagerAdapter {
		private ArrayList<View> pageViews = new ArrayList<View>();
		private ArrayList<List<HashMap<String, Object>>> itemsList = new ArrayList<List<HashMap<String, Object>>>();
		private ArrayList<Map<Integer, String>> buttonMapList = new ArrayList<Map<Integer, String>>();

		@Override
		public int getCount() {
			return pageViews.size();
		}

		public void addView(View v, List<HashMap<String, Object>> items,
				Map<Integer, String> buttonMap) {
			pageViews.add(v);
			itemsList.add(items);
			buttonMapList.add(buttonMap);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		public List<HashMap<String, Object>> getPageItems(int pageNo) {
			return itemsList.get(pageNo);
		}

		public Map<Integer, String> getPageButtonMap(int pageNo) {
			return buttonMapList.get(pageNo);
		}

		public int getPageSize(int pageNo) {
			return itemsList.get(pageNo).size();
		}
	}

	@Override
	protected boolean isUserInputEnabled(int inputType) {
		// All user input is refused while a transaction is running.
		return !isTransactionStarted;
	}

	@Override
	protected void executeTransaction(String transactionName) {
		if (isTransactionStarted) {
			return;
		}
		// The flag is set before any hook runs, so a hook cannot start a second transaction.
		isTransactionStarted = true;

		FinanceApplication application = (FinanceApplication) getApplication();

		DefaultTransactionContext context = application
				.createTransactionContext(this, this);

		onTransactionContextCreate(lastButtonId, transactionName, context);

		Transaction transaction = application
				.createTransaction(transactionName);

		// On a veto the flag is cleared so the menu accepts input again; no finish callback
		// follows.
		if (!onCheckTransactionBeforeExecute(transactionName, transaction,
				context)) {
			isTransactionStarted = false;
			return;
		}

		DeviceService.logout();
		application.executeTransaction(this, transaction, context,
				new Transaction.OnTransactionFinishListener() {

					@Override
					public void onTransactionFinish(String finalResult) {
						// Cleared before the callbacks so that onTransactionFinish may start
						// another transaction.
						isTransactionStarted = false;

						MenuActivity.this.onTransactionFinish(finalResult);

						if (isThrowTransactionTimeout()) {
							if ("timeout".equals(finalResult)) {
								finishOnMenuTimeout();
							}
						}

					}
				});
	}

	/**
	 * Empty hook that lets a subclass fill the context before the transaction is created.
	 */
	protected void onTransactionContextCreate(int transactionButtonId,
			String transactionName, DefaultTransactionContext transactionContext) {

	}

	/**
	 * Returning false cancels the run; by default every transaction is allowed.
	 */
	protected boolean onCheckTransactionBeforeExecute(String transactionName,
			Transaction transaction,
			DefaultTransactionContext transactionContext) {
		return true;
	}

	/**
	 * Affects both the grid's key listener and the activity's key handlers.
	 */
	protected void enableShortcut() {
		isShortcutEnabled = true;

	}

	protected void disableShortcut() {
		isShortcutEnabled = false;
	}

	
	public boolean isAutoDeviceLogout() {
		return autoDeviceLogout;
	}

	public void setAutoDeviceLogout(boolean autoDeviceLogout) {
		this.autoDeviceLogout = autoDeviceLogout;
	}
}
