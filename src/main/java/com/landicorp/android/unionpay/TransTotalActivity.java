/*
 * Totals stored transactions by card type and settlement type and lists four amount/count pairs as
 * eight rows. It reuses the detail layout and hides its title, paging buttons and position text.
 * getSettleData runs one grouped query that fills mAmount and mNum; refreshUI puts those slots
 * into display order and rebinds the adapter.
 */
package com.landicorp.android.unionpay;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransTotalActivity extends BaseMenuActivity {
	private FinanceApplication mApplication;
	private String queryType;
	private String sql;
	private Cursor mCursor;
	private SpecialAdapter mAdapter;
	private ListView listview;
	private ArrayList<HashMap<String, Object>> lstImageItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_detail);
		setTimeout(30);

		mApplication = (FinanceApplication) getApplication();
		listview = (ListView) findViewById(R.id.listview_detail);
		((TextView) findViewById(R.id.tv_transname)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.layout_button_page))
				.setVisibility(View.GONE);
		initView();
	}

	// 下标 = (cardType - 1) + (settleType - 1) * 2，显示顺序与此不同，需要转换
	private long[] mAmount = new long[4];
	private int[] mNum = new int[4];

	private void initView() {
		lstImageItem = new ArrayList<HashMap<String, Object>>();
		mAdapter = new SpecialAdapter(this, lstImageItem,
				R.layout.total_list_item, new String[]{"ItemLabel", "ItemValue"},
				new int[]{R.id.item_label, R.id.item_value});
		listview.setAdapter(mAdapter);

		refreshUI();
	}

	private void refreshUI() {
		getSettleData();
		String[] label = {"内卡借记总金额", "内卡借记总笔数", "内卡贷记总金额", "内卡贷记总笔数",
				"外卡借记总金额", "外卡借记总笔数", "外卡贷记总金额", "外卡贷记总笔数"};
		String[] value = new String[10];
		// Display order walks card type 1 before card type 2, so slots are read as 0, 2, 1, 3,
		// each amount followed by its count.
		value[0] = FieldTypeUtil.getDigitAmount(String.valueOf(mAmount[0]));
		value[1] = String.valueOf(mNum[0]);
		value[2] = FieldTypeUtil.getDigitAmount(String.valueOf(mAmount[2]));
		value[3] = String.valueOf(mNum[2]);
		value[4] = FieldTypeUtil.getDigitAmount(String.valueOf(mAmount[1]));
		value[5] = String.valueOf(mNum[1]);
		value[6] = FieldTypeUtil.getDigitAmount(String.valueOf(mAmount[3]));
		value[7] = String.valueOf(mNum[3]);

		lstImageItem.clear();
		for (int i = 0; i < 8; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemLabel", label[i]);
			map.put("ItemValue", value[i]);
			lstImageItem.add(map);
		}
		mAdapter.notifyDataSetChanged();

		TextView currentId = (TextView) findViewById(R.id.textview_current_id);
		// The detail screen's position text is not used here, so it is hidden but keeps its space.
		currentId.setVisibility(View.INVISIBLE);
	}

	private void getSettleData() {
		int cardType, settleType, index;
		// Rows with status '!' or isAdjust '*' are left out; under SQL comparison rules a NULL
		// status also fails status!='!'. The HAVING clause drops groups whose key is NULL.
		Cursor cur = mApplication
				.getDatabaseManager()
				.query("select cardType, settleType, sum(amount), count(0) from transaction_data where status!='!' and (isAdjust is null or isAdjust != '*') group by cardType, settleType having cardType is not null and settleType is not null");
		while (cur.moveToNext()) {
			cardType = cur.getInt(0);
			// Card or settlement types other than 1 and 2 are skipped, so their totals appear
			// nowhere.
			switch (cardType) {
				case 1 :// inside
				case 2 :// outside
					index = cardType - 1;
					settleType = cur.getInt(1);
					switch (settleType) {
						case 1 :// debit
						case 2 :// credit
							index += (settleType - 1) * 2;
							// Assignment suffices because GROUP BY yields at most one row per
							// cardType and settleType pair.
							mAmount[index] = cur.getLong(2);
							mNum[index] = cur.getInt(3);
							break;

						default :
							break;
					}
					break;

				default :
					break;
			}
		}
		// The cursor is local to this method and is closed once all groups are read.
		cur.close();
	}

	private class SpecialAdapter extends SimpleAdapter {

		// colors 放列表需要的颜色
		private int[] colors = new int[]{0xffd9eedb, 0xffffffff};

		public SpecialAdapter(Context context,
				List<HashMap<String, Object>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
			return view;
		}
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
		overridePendingTransition("back");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);// 2009
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition("back");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CLEAR :
			case KeyEvent.KEYCODE_BACK :
				onTimeout();
				handled = true;
				break;
			default :
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

}
