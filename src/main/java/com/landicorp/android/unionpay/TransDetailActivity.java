/*
 * Shows the rows of the transaction_data table one record at a time. The queryType intent extra
 * picks the set: every row, or the rows matching a trace number or card number typed into a
 * CustomDialog. onCreate builds the SQL and fills mCursor, then initView attaches the list adapter
 * and the four paging buttons, which move mCursor and call refreshUI. refreshUI reads the current
 * row into five label/value rows, the title and the position text. initView needs mCursor already
 * set, so for the two prompted queries it runs only from the dialog's OK handler; the cursor is
 * closed in onDestroy.
 */
package com.landicorp.android.unionpay;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TransDetailActivity extends BaseMenuActivity {
	private FinanceApplication mApplication;
	private String queryType;
	private String sql;
	private Cursor mCursor;
	private SpecialAdapter mAdapter;
	private ListView listview;
	private TextView nameTv;
	private LinearLayout btnLayout;
	private ArrayList<HashMap<String, Object>> lstImageItem;
	private CustomDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_detail);
		setTimeout(30);

		mApplication = (FinanceApplication) getApplication();
		listview = (ListView) findViewById(R.id.listview_detail);
		nameTv = (TextView) findViewById(R.id.tv_transname);
		btnLayout = (LinearLayout) findViewById(R.id.layout_button_page);
		mDialog = new CustomDialog(this, 1);
		// Default edit settings; the trace-number branch below replaces them with 6 and the
		// card-number branch sets 19 again.
		mDialog.setEditProperty(0, 2, 19);
		mDialog.setOffset(182, 0);

		// queryType must be present, since equals is called on it directly. A value matching none
		// of the three branches runs no query and never calls initView.
		queryType = getIntent().getStringExtra("queryType");
		if (queryType.equals("查询交易明细")) {
			// statusNameEx takes the first matching case: an icResult ending in AAC beats an
			// adjusted row, which beats status '-'; otherwise it is NULL. statusName is set only
			// when uploadStatus is non-null. Rows come oldest first, by date then time.
			sql = "select trace,name,amount,pan,date,time,authorizationCode,status,isAdjust,uploadStatus,fee,icResult, "
					+ "(case when icResult like '%AAC' then '未批准' when isAdjust is not null then '已调整' when status='-' then '已撤销' end) statusNameEx, "
					+ " (case when uploadStatus is not null then '已上送' end) statusName"
					+ " from transaction_data order by date asc,time asc";
			mCursor = mApplication.getDatabaseManager().query(sql);
			initView();
		} else if (queryType.equals("按凭证号查询")) {
			List<String> texts = new ArrayList<String>();
			texts.add("请输入凭证号：");
			mDialog.setLabelText(texts);
			mDialog.setEditProperty(0, 2, 6);
			mDialog.show();

			mDialog.setOnClickListener(new CustomDialog.OnClickListener() {
				@Override
				public void onOkClicked() {
					String No = mDialog.getInputEt(0).getText().toString();
					// Empty input keeps the dialog open, shows a toast and clears the field so the
					// user can type again.
					if (No.length() == 0) {
						ToastUtil.toast("请输入凭证号", 0, 0, 320);
						mDialog.getInputEt(0).setText("");
					} else {
						mDialog.dismiss();
						// 传入int，转换为6位
						No = String.format("%06d", Integer.parseInt(No));
						// Same columns as the full listing, narrowed to rows whose trace equals
						// the padded number.
						sql = "select trace,name,amount,pan,date,time,authorizationCode,status,isAdjust,uploadStatus,fee,icResult, "
								+ "(case when icResult like '%AAC' then '未批准' when isAdjust is not null then '已调整' when status='-' then '已撤销' end) statusNameEx, "
								+ " (case when uploadStatus is not null then '已上送' end) statusName"
								+ " from transaction_data where trace='" + No
								+ "' order by date asc,time asc";
						mCursor = mApplication.getDatabaseManager().query(sql);
						initView();
					}
				}

				@Override
				public void onCancelClicked() {
					// Cancelling also finishes the activity, because no cursor exists yet to show.
					mDialog.dismiss();
					finish();
				}
			});

		} else if (queryType.equals("按卡号查询")) {
			List<String> texts = new ArrayList<String>();
			texts.add("请输入卡号：");
			mDialog.setLabelText(texts);
			mDialog.setEditProperty(0, 2, 19);
			mDialog.show();

			mDialog.setOnClickListener(new CustomDialog.OnClickListener() {
				@Override
				public void onOkClicked() {
					String No = mDialog.getInputEt(0).getText().toString();
					// Input shorter than 12 characters is treated as not a card number and the
					// prompt stays open.
					if (No.length() < 12) {
						ToastUtil.toast("请正确输入卡号", 0, 0, 320);
						mDialog.getInputEt(0).setText("");
					} else {
						mDialog.dismiss();
						// Single quotes are doubled so the typed text stays inside the SQL string
						// literal; the match on pan is exact.
						sql = "select trace,name,amount,pan,date,time,authorizationCode,status,isAdjust,uploadStatus,fee,icResult, "
								+ "(case when icResult like '%AAC' then '未批准' when isAdjust is not null then '已调整' when status='-' then '已撤销' end) statusNameEx, "
								+ " (case when uploadStatus is not null then '已上送' end) statusName"
								+ " from transaction_data where pan='" + No.replace("'", "''")
								+ "' order by date asc,time asc";
						mCursor = mApplication.getDatabaseManager().query(sql);
						initView();
					}
				}

				@Override
				public void onCancelClicked() {
					mDialog.dismiss();
					finish();
				}
			});
		}

	}

	/**
	 * A new list and adapter are made on each call, so the ListView shows only this cursor's rows.
	 * With no rows, the title and paging buttons are hidden and the position text shows a
	 * no-record message, sized 25 on port devices and 50 otherwise.
	 */
	private void initView() {
		lstImageItem = new ArrayList<HashMap<String, Object>>();
		mAdapter = new SpecialAdapter(this, lstImageItem,
				R.layout.info_list_item, new String[]{"ItemLabel", "ItemValue"},
				new int[]{R.id.item_label, R.id.item_value});
		listview.setAdapter(mAdapter);

		if (mCursor.getCount() == 0) {
			nameTv.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);

			TextView currentId = (TextView) findViewById(R.id.textview_current_id);
			currentId
					.setTextSize(TerminalInfo.getInstance().isPortDevice() ? 25
							: 50);
			currentId.setPadding(0, 0, 0, 40);
			if (queryType.equals("查询交易明细")) {
				currentId.setText("无流水记录" + "\n");
			} else {
				currentId.setText("无匹配流水记录!" + "\n");
			}
		} else {
			// The query sorts oldest first, so moving to the last row opens on the newest record;
			// with 3 rows the position text reads 1-based as 3/3.
			mCursor.moveToLast();
			refreshUI();

			Button firstPage = (Button) findViewById(R.id.button_firstpage);
			Button prePage = (Button) findViewById(R.id.button_prepage);
			Button nextPage = (Button) findViewById(R.id.button_nextpage);
			Button lastPage = (Button) findViewById(R.id.button_lastpage);

			firstPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCursor.getCount() == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						mCursor.moveToFirst();
						refreshUI();
					}
				}
			});

			prePage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCursor.getCount() == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						// Stepping back from the first row leaves the position at -1. moveToNext
						// puts it back on row 0 without redrawing, so Prev on the first record
						// changes nothing.
						mCursor.moveToPrevious();
						if (mCursor.getPosition() == -1)
							mCursor.moveToNext();
						else
							refreshUI();

					}
				}
			});

			nextPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCursor.getCount() == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						// Stepping past the last row makes the position equal getCount().
						// moveToPrevious restores the last row, so Next on the last record changes
						// nothing.
						mCursor.moveToNext();
						if (mCursor.getPosition() >= mCursor.getCount())
							mCursor.moveToPrevious();
						else
							refreshUI();
					}
				}
			});

			lastPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCursor.getCount() == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						mCursor.moveToLast();
						refreshUI();
					}
				}
			});
		}
	}

	/**
	 * Names that start with the two-character prefix lose it, except the two names excluded here.
	 * The tip-adjust name is swapped for another label when fee is null.
	 */
	private String getTransName(String name, String fee) {
		if (name.matches("^(手机.*)$") && !name.equals("手机消费")
				&& !name.equals("手机消费撤销")) {
			name = name.substring(2); // 例如将 手机预授权 变成 预授权
		} else if (name.equals("调整小费") && fee == null) {
			name = "结算调整";
		}
		return name;
	}

	private void refreshUI() {
		int i;
		// Every slot starts as an empty string, so a column that is left unset shows blank rather
		// than null.
		String[] value = new String[10];
		String[] label = new String[value.length];

		for (i = 0; i < value.length; i++) {
			value[i] = "";
			label[i] = "";
		}

		String name = mCursor.getString(1); // 交易名称
		String fee = mCursor.getString(10); // fee是商户调整小费的标识

		name = getTransName(name, fee);

		label[1] = "卡号";
		String pan = mCursor.getString(3);
		// The card number is masked with the pattern unless the display name is one of the listed
		// types, or is a sale whose icResult is TC or ARQC_OFFLINE_TC. These comparisons use the
		// name after getTransName and before the status suffixes below are appended. A null pan is
		// left as is.
		if (!(name.equals("预授权") || name.equals("手机预授权")
				|| name.equals("离线结算") || name.equals("结算调整")
				|| name.equals("订购预授权") || name.equals("电子现金消费")
				|| ("消费".equals(name) && "TC".equals(mCursor.getString(mCursor
						.getColumnIndex("icResult")))) || ("消费"
					.equals(name) && "ARQC_OFFLINE_TC".equals(mCursor
				.getString(mCursor.getColumnIndex("icResult")))))
				&& pan != null)
			pan = StringUtil.mask(pan, "xxxxxx*xxxx");
		value[1] = pan;

		// The status suffixes are added only after the masking test, so they cannot spoil its
		// exact name comparisons.
		String statusName = mCursor.getString(mCursor
				.getColumnIndex("statusName"));
		if (statusName != null) {
			name += " " + statusName;
		}
		String statusNameEx = mCursor.getString(mCursor
				.getColumnIndex("statusNameEx"));
		if (statusNameEx != null) {
			name += " " + statusNameEx;
		}
		nameTv.setText(name);

		label[2] = "流水号";
		value[2] = mCursor.getString(0);

		label[3] = "授权码";
		value[3] = mCursor.getString(6);

		label[4] = "金额";
		String amt = mCursor.getString(2);
		// A null amount leaves the empty string in place.
		if (amt != null)
			value[4] = FieldTypeUtil.getDigitAmount(amt);

		label[5] = "日期/时间";
		// The current year is put in front of the stored date before formatting: a date 1231 gives
		// the current year followed by /12/31.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		String date = mCursor.getString(4);
		if (date != null && !date.isEmpty()) {
			value[5] = StringUtil.formatString(mYear + date, "xxxx/xx/xx", true);
		}
		String time = mCursor.getString(5);
		// The time goes after four spaces, e.g. 153045 gives 15:30:45. If the date was missing,
		// value[5] is still "", so the line starts with the spaces.
		if (time != null && !time.isEmpty()) {
			value[5] += "    "
					+ StringUtil.formatString(time, "xx:xx:xx", true);
		}

		// The list is cleared and refilled rather than replaced, because the adapter holds this
		// same list object; notifyDataSetChanged then redraws rows 1 to 5.
		lstImageItem.clear();
		for (i = 1; i < 6; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemLabel", label[i]);
			map.put("ItemValue", value[i]);
			lstImageItem.add(map);
		}
		mAdapter.notifyDataSetChanged();

		TextView currentId = (TextView) findViewById(R.id.textview_current_id);
		currentId.setText(
				"第 " + (mCursor.getPosition() + 1) + "/" + mCursor.getCount()
						+ " 条");
		// The paging buttons are shown only when there is more than one row; this method never
		// hides them.
		if (mCursor.getCount() > 1) {
			btnLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rows alternate between the two background colors by position parity: even rows get the first
	 * and odd rows the second.
	 */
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
	public void onDestroy() {
		// mCursor stays null if a prompted query was cancelled, hence the null check.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		super.onDestroy();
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
