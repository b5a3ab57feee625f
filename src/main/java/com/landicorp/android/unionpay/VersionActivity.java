/*
 * Shows a read-only list of terminal identity rows in a ListView backed by a SimpleAdapter: a
 * heading, the application version, the merchant and terminal parameters, a date/time row and a
 * blank row. onCreate binds the layout and the list, initView wires the adapter to the shared row
 * list, and refreshUI fills that list and notifies the adapter. The idle timeout, the Back key and
 * the cancel key all leave the screen through onTimeout, which also plays the "back" transition.
 */
package com.landicorp.android.unionpay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.landicorp.android.finance.app.BaseMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VersionActivity extends BaseMenuActivity {

	/**
	 * Backing list shared with mAdapter; refreshUI changes it in place, so the adapter never has
	 * to be replaced.
	 */
	private ArrayList<HashMap<String, Object>> lstImageItem;
	private ListView listview;
	private SpecialAdapter mAdapter;
	private UnionPayApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		setTimeout(30);
		mApplication = (UnionPayApplication) getApplication();
		listview = (ListView) findViewById(R.id.listview_detail);
		initView();
	}

	private void initView() {
		lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Each row map's "ItemLabel" and "ItemValue" keys feed item_label and item_value, so the
		// keys used in refreshUI must match this from array exactly.
		mAdapter = new SpecialAdapter(this, lstImageItem,
				R.layout.info_list_item,
				new String[] { "ItemLabel", "ItemValue" }, new int[] {
						R.id.item_label, R.id.item_value });
		listview.setAdapter(mAdapter);
		refreshUI();
	}

	private class SpecialAdapter extends SimpleAdapter {

		private int[] colors = new int[] { 0xffd9eedb, 0xffffffff };

		public SpecialAdapter(Context context,
				List<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			int colorPos = position % colors.length;
			// Every row gets a transparent background, whatever its position.
			view.setBackgroundColor(Color.TRANSPARENT);
			return view;
		}

	}

	/**
	 * Rows are staged in two parallel arrays of ten, so at most ten rows fit and six are filled
	 * here; count is both the next free slot and, at the end, the number of rows copied.
	 */
	private void refreshUI() {
		String value[] = new String[10];
		String label[] = new String[10];
		int count = 0;


		// Heading row with an empty label.
		label[count] = "";
		value[count] = "终端版本信息";				
		count++;
		
		label[count] = "LDI";
		// The version value is shown with a "V" prefix.
		value[count] = "V"+mApplication.getCurrentVersion();
		count++;
		
		label[count] = "Shop";
		value[count] = mApplication.getApplicationParameter("merchantId");
		count++;
		label[count] = "Term";
		value[count] = mApplication.getApplicationParameter("terminalId");
		count++;
		label[count] = "日期/时间";
		// This row shows a fixed literal, not the current clock.
		value[count] = "2015/11/2   12:00:00";
		count++;
		// Blank padding row at the end of the list.
		label[count] = "   ";
		value[count] = "   ";
		count++;
		// Clearing first keeps a repeated refresh from duplicating rows.
		lstImageItem.clear();
		for (int i = 0; i < count; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemLabel", label[i]);
			map.put("ItemValue", value[i]);
			lstImageItem.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
		overridePendingTransition("back");
	}

	@Override
	public void onWindowFocusChanged(boolean hasfocus) {
		super.onWindowFocusChanged(hasfocus);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition("back");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as consumed; only keys other than cancel and Back take the superclass result.
		boolean return_value = true;
		// key code 28 is the terminal's cancel key
		if (28 == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
			// Routing through onTimeout gives these keys the same exit and "back" transition as an
			// idle timeout.
			onTimeout();
		} else {
			return_value = super.onKeyDown(keyCode, event);
		}
		return return_value;
	}

}
