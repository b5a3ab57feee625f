/*
 * Reads the electronic cash transaction log from an inserted IC card and shows one record per page
 * as a label/value list. When the card powers up, recordReader is started. Each of its failure
 * callbacks stores a message under the "error" key of the transaction context and calls
 * finish("error"). Its onPrepared callback copies the records, then calls initView, which builds
 * the list and wires four paging buttons. The buttons move currentNum, and refreshUI turns the
 * record at that index into rows. Magnetic, contactless and manual input hooks are left empty, so
 * only the inserted-card path does any work.
 */
package com.landicorp.android.unionpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.android.eptandapi.pboc.ECRecordReader;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.base.SearchCardActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ECLogQueryActivity extends SearchCardActivity {
	/**
	 * Callbacks from the card log reader. All of them except onPrepared end the activity through
	 * finish("error").
	 */
	private ECRecordReader recordReader = new ECRecordReader() {

		@Override
		protected void onServiceCrash() {
			getTransactionContext().setValue("error", "读取记录失败！");
			finish("error");
		}

		@Override
		public void onSelectApplication(List<String> aidList) {
			// No application is chosen here. A card that offers a choice of AIDs ends with an
			// error whose text only carries the number of candidates.
			getTransactionContext().setValue("error",
					" APPLICATION count " + aidList.size());
			finish("error");
		}

		@Override
		protected void onNoRecord() {
			getTransactionContext().setValue("error", "无交易日志!");
			finish("error");
		}

		@Override
		protected void onError(int errorCode) {
			// The errorCode argument does not appear in the stored message.
			getTransactionContext().setValue("error", "NO APP !");
			finish("error");

		}

		@Override
		protected void onNoApplication() {
			getTransactionContext().setValue("error", "没有下载IC卡参数，或者没有应用!");
			finish("error");
		}

		@Override
		protected void onPrepared() {
			// total starts from the card's record count and is then set to the number of records
			// kept. Records that come back null are skipped rather than kept as placeholders.
			total = this.getRecordNum();
			mDialog.setInfoText("处理中，请勿拔卡！");
			mDialog.updateUI();
			// runnableUi only sleeps 100 ms. It runs on the handler's thread, which is the main
			// thread because the handler is created along with the activity.
			handler.post(runnableUi);
			records = new ArrayList<TLVDataList>();
			for (int i = 0; i < total; i++) {
				TLVDataList tlvList = this.getRecord(i);
				if (tlvList == null) {
					continue;
				}
				records.add(tlvList);
			}
			total = records.size();
			// initView must come after total is reset to records.size(), because it uses total to
			// choose between the empty layout and the paged list.
			initView();
		}

	};
	/**
	 * Sleeps 100 ms and logs an interrupt if one occurs; it does nothing else.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	private CustomDialog mDialog;
	private ListView listview;
	/**
	 * Adapter over lstImageItem. refreshUI clears and refills that list for each page, then
	 * notifies this adapter.
	 */
	private SpecialAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> lstImageItem;
	private TextView nameTv;
	private LinearLayout btnLayout;
	private FinanceApplication mApplication;
	private List<TLVDataList> records;
	private int total;
	/**
	 * Index into records of the page on screen; the buttons keep it within 0..total-1.
	 */
	private int currentNum;
	/**
	 * Set by refreshUI before any Item is built, because each Item constructor reads its value
	 * from this record.
	 */
	private TLVDataList currentRecord;
	private String error;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_detail);
		setTimeout(30);
		mApplication = (FinanceApplication) getApplication();
		init();
	}

	private void init() {
		listview = (ListView) findViewById(R.id.listview_detail);
		nameTv = (TextView) findViewById(R.id.tv_transname);
		nameTv.setVisibility(View.GONE);
		btnLayout = (LinearLayout) findViewById(R.id.layout_button_page);
		// Prompts for the card until onPrepared replaces the text. Cancel dismisses the dialog and
		// quits; OK does nothing.
		mDialog = new CustomDialog(this, 0);
		mDialog.setOffset(182, 0);
		mDialog.setInfoText("请插入IC卡");
		mDialog.setButtonHidden(true, false);
		mDialog.show();
		mDialog.setOnClickListener(new CustomDialog.OnClickListener() {

			@Override
			public void onOkClicked() {
			}

			@Override
			public void onCancelClicked() {
				mDialog.dismiss();
				quit();
			}
		});
	}

	private void initView() {
		mDialog.dismiss();
		lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Each row map is bound by key: "ItemLabel" fills item_label and "ItemValue" fills
		// item_value.
		mAdapter = new SpecialAdapter(this, lstImageItem,
				R.layout.info_list_item, new String[] { "ItemLabel",
						"ItemValue" }, new int[] { R.id.item_label,
						R.id.item_value });
		listview.setAdapter(mAdapter);
		// With no kept records, the list, title and paging buttons are hidden, and the message is
		// shown in the page counter view.
		if (total == 0) {
			// 无流水记录
			nameTv.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layout_listview))
					.setVisibility(View.GONE);

			TextView currentId = (TextView) findViewById(R.id.textview_current_id);
			currentId.setTextSize(50);
			currentId.setPadding(0, 0, 0, 40);
			currentId.setText("无流水记录!\n");
		} else {
			// 有流水记录
			currentNum = 0;
			refreshUI(currentNum);
			Button firstPage = (Button) findViewById(R.id.button_firstpage);
			Button prePage = (Button) findViewById(R.id.button_prepage);
			Button nextPage = (Button) findViewById(R.id.button_nextpage);
			Button lastPage = (Button) findViewById(R.id.button_lastpage);

			firstPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", Toast.LENGTH_LONG, 0, 0);
						return;
					}
					currentNum = 0;
					refreshUI(currentNum);
				}
			});
			prePage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", Toast.LENGTH_LONG, 0, 0);
						return;
					}
					// Clamped at the first record. For example, pressing it on page 1 keeps
					// currentNum at 0.
					currentNum--;
					if (currentNum < 0) {
						currentNum = 0;
					}
					refreshUI(currentNum);
				}
			});
			nextPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (total == 0) {
						ToastUtil.toast("无流水记录", Toast.LENGTH_LONG, 0, 0);
						return;
					}
					currentNum++;
					// Clamped at the last record. With total 5 and currentNum 4, the increment
					// gives 5, which is set back to 4.
					if (currentNum > total - 1) {
						currentNum = total - 1;
					}
					refreshUI(currentNum);
				}
			});
			lastPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", Toast.LENGTH_LONG, 0, 0);
						return;
					}
					currentNum = total - 1;
					refreshUI(currentNum);
				}
			});
		}
	}

	/**
	 * One display row. The value is looked up by tag in currentRecord and passed through format
	 * when the Item is constructed. Subclasses override format, and the base version returns the
	 * raw value.
	 */
	class Item {
		private String label;
		private String content;

		public Item(String label, String contentTag) {
			this.label = label;
			this.content = format(currentRecord.getTLV(contentTag).getValue());
		}

		public Object getContent() {
			return this.content;
		}

		public Object getLabel() {
			// A colon is appended to every label, for example "ATC" becomes "ATC:".
			return label + ":";
		}

		public String format(String contentValue) {
			return contentValue;
		}
	}

	private void refreshUI(int num) {
		// Must precede building the list, since the Item constructors read currentRecord.
		currentRecord = records.get(num);

		// Nine rows, each pairing a label with an EMV tag from the current record. Entries with
		// empty bodies show the raw tag value, and the others reformat the date, time, amounts or
		// merchant name.
		final List<Item> list = Arrays.asList(new Item[] {
				new Item("日期", "9A") {
					@Override
					public String format(String contentValue) {
						return StringUtil.formatString(contentValue,
								"20XX/XX/XX", true);
					};
				},

				new Item("时间", "9F21") {
					@Override
					public String format(String contentValue) {
						return StringUtil.formatString(contentValue, "XX:XX:XX",
								true);
					};
				},

				new Item("金额", "9F02") {
					public String format(String contentValue) {
						return FieldTypeUtil.getDigitAmount(contentValue);
					};
				},

				new Item("其他金额", "9F03") {
					public String format(String contentValue) {
						return FieldTypeUtil.getDigitAmount(contentValue);
					};
				},

				new Item("国家代码", "9F1A") {
				},

				new Item("货币代码", "5F2A") {
				},

				new Item("商户名", "9F4E") {
					public String format(String contentValue) {
						return FieldTypeUtil.shrink(contentValue);
					};
				},

				new Item("交易类型", "9C") {
				},

				new Item("ATC", "9F36") {
				}, });

		// Rows are rebuilt for every page. A null value becomes an empty string, so each of the
		// nine items always yields a row.
		lstImageItem.clear();
		for (Item item : list) {
			if (item.getContent() != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemLabel", item.getLabel());
				map.put("ItemValue", item.getContent());
				lstImageItem.add(map);
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemLabel", item.getLabel());
				map.put("ItemValue", "");
				lstImageItem.add(map);
			}
		}
		mAdapter.notifyDataSetChanged();
		TextView currentId = (TextView) findViewById(R.id.textview_current_id);
		// Shows a one-based position, so num 0 with total 3 reads "第 1/3 条".
		currentId.setText("第 " + (num + 1) + "/" + total + " 条");
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets the window type after the window is attached, so it applies to this activity's own
		// window.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}

	/**
	 * Alternates row backgrounds: even positions get 0xffd9eedb and odd ones white. Position 3
	 * gives 3 % 2 = 1, so that row is white.
	 */
	private class SpecialAdapter extends SimpleAdapter {

		private int[] colors = new int[] { 0xffd9eedb, 0xffffffff };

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

	/**
	 * On a message with what == 0, sets the dialog to the same processing text that onPrepared
	 * sets.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mDialog.setInfoText("处理中，请勿拔卡！");
				mDialog.updateUI();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Home, clear and back all quit and consume the key; any other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			quit();
			break;
		case KeyEvent.KEYCODE_CLEAR:
			quit();
			break;
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected PBOCTransaction.PBOCTransactionHandler getPBOCTransactionHandler() {
		// This activity supplies no PBOC transaction handler and no manual-entry field; the card
		// log is read through recordReader.
		return null;
	}

	@Override
	protected EditText getHandInputEdit() {
		return null;
	}

	@Override
	protected void setHint(String hint) {
	}

	@Override
	protected void showCardErrorMessage(String msg) {
	}

	@Override
	protected void onMagCardStriped(boolean[] hasTrack, String[] track) {
	}

	@Override
	protected void onMagCardError(int error) {
	}

	@Override
	protected void onRfCardActivate() {
	}

	@Override
	protected void onRfPhoneCardActivate(RFDriver driver) {
	}

	@Override
	protected void onRfCardError(boolean isInActivation, int error) {
	}

	@Override
	protected void onInsertCardPowerup(int protocol, byte[] atr) {
		// The only hook that starts work: reading the log begins once an inserted card is powered
		// up.
		recordReader.start(0);
	}

	@Override
	protected void onInsertCardError(boolean isInPowerup, int error) {
		// Insert errors, fallback and service crashes all end with the same query-failed message.
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}

	@Override
	protected void onFallback(boolean isInsert) {
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}

	@Override
	protected void onServiceCrash() {
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}

	@Override
	protected void stopHandInput() {
	}

	@Override
	protected boolean onHandInput(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected boolean onHandInputConfirm() {
		return false;
	}
}
