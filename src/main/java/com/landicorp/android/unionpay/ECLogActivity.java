/*
 * Waits for a contact or contactless card, then runs an ECRecordReader on it. Each failure
 * callback stores a message under "error" in the transaction context and ends with
 * finish("error"). On onPrepared, all records are read into memory and shown one per page with
 * first, previous, next and last buttons. getItemList, overridden by subclasses, decides which
 * tags appear on a page and how they are formatted. Because each Item reads currentRecord in its
 * constructor, refreshUI sets currentRecord before building the list. The flow runs: onCreate
 * shows a prompt, a card callback starts the reader, an optional application choice follows, then
 * onPrepared, initView and refreshUI.
 */
package com.landicorp.android.unionpay;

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

import com.landicorp.android.eptandapi.pboc.ECRecordReader;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.base.SearchCardActivity;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ECLogActivity extends SearchCardActivity{

	private ListView listview;
	private SpecialAdapter mAdapter;
	/**
	 * The adapter is built over this instance, so refreshUI clears and refills it in place rather
	 * than replacing it.
	 */
	private ArrayList<HashMap<String, Object>> lstImageItem;
	private List<TLVDataList> records;
	/**
	 * Index of the record on screen, kept within 0 to total-1 by the page buttons.
	 */
	private int currentNum = 0;
	/**
	 * Count of records actually read. It can be lower than the reader's count if a read failed.
	 */
	private int total = 0;
	private TLVDataList currentRecord;
	private CustomDialog mDialog;
	private LinearLayout btnLayout;
	private TextView nameTv;

	/**
	 * Reader callbacks. Each failure path stores an "error" message and finishes the activity.
	 */
	private ECRecordReader recordReader = new ECRecordReader(){

		@Override
		protected void onServiceCrash() {
			getTransactionContext().setValue("error","读取记录失败！");
			finish("error");
		}

		@Override
		public void onSelectApplication(List<String> aidList){
			// The card prompt is closed before the choice dialog opens.
			mDialog.dismiss();

			String[] options = new String[aidList.size()];
			for(int i=0; i<aidList.size(); i++){
				options[i] = aidList.get(i);
			}
			// Tapping an entry selects by its index in aidList. OK selects the first application
			// (index 0), and Cancel quits.
			final ChooseDialog dialog = new ChooseDialog(ECLogActivity.this, options){
				protected boolean onSelect(int index){
					recordReader.selectApplication(index);
					return true;
				}
			};
			dialog.setOnKeyListener(new ChooseDialog.OnKeyListener(){
				@Override
				public void onOkClicked(){
					dialog.dismiss();
					recordReader.selectApplication(0);
				}
	
				@Override
				public void onCancelClicked(){
					dialog.dismiss();
					quit();
				}
			});

			dialog.setChooseTitle("请选择应用");
			dialog.show();
		}

		@Override
		protected void onNoRecord() {
			getTransactionContext().setValue("error","无交易日志!");
			finish("error");
		}
		
		@Override
		protected void onError(int error){
			// 231: card not supported
			if(error == 231){
				// The format string has no placeholder, so the error code is ignored and only the
				// fixed text is stored.
				getTransactionContext().setValue("error", String.format("该卡片不支持!", error));				
			}
			else{
				// %02X prints the code as at least two upper-case hex digits, e.g. 10 becomes 0A
				// and 300 becomes 12C.
				getTransactionContext().setValue("error", String.format("查询失败\n错误码[%02X]!", error));
			}
			finish("error");
		}
		
		@Override
		protected void onNoApplication(){
			getTransactionContext().setValue("error", "没有下载IC卡参数\n或者没有应用!");
			finish("error");
		}
		
		protected void onPrepared(){
			// Reads every record up front. If the record at index 2 of 5 is null, a toast names
			// record 3 and total drops to 2. Later records are then not read, and paging stops at
			// the last good one.
			total = getRecordNum();
			records = new ArrayList<TLVDataList>();
			
			for(int i=0;i<total;i++){
				TLVDataList record = getRecord(i);
				if(record == null){
					ToastUtil.toast("第["+(i+1)+"]条记录读取失败");
					total = i;
					break;
				}
				records.add(record);
			}
			// Runs only after records and total are final, because initView builds the pages from
			// them.
			initView();
		}
	};
	
	/**
	 * Lets subclasses configure the reader, e.g. in a constructor, before a card is read.
	 */
	protected ECRecordReader getRecordReader(){
		return recordReader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_detail);
		setTimeout(30);
		
		listview = (ListView) findViewById(R.id.listview_detail);
		nameTv = (TextView) findViewById(R.id.tv_transname);
		nameTv.setVisibility(View.GONE);
		btnLayout = (LinearLayout) findViewById(R.id.layout_button_page);
		
		mDialog = new CustomDialog(this, 0);
		mDialog.setOffset(182, 0);
		mDialog.setInfoText("  请插入IC卡或挥卡  ");
		mDialog.setButtonHidden(true, false);
		mDialog.show();

		// Cancel is the only way out before a card is read. OK does nothing.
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
	
	private void initView(){
		mDialog.dismiss();
		lstImageItem = new ArrayList<HashMap<String, Object>>();

        mAdapter = new SpecialAdapter(this, lstImageItem, R.layout.eclog_list_item,
                new String[] { "ItemLabel", "ItemValue" }, new int[] {
                        R.id.item_label, R.id.item_value });
		
		listview.setAdapter(mAdapter);
		
		// With no records, the list, buttons and title are hidden and the counter text shows a
		// message instead. No page listeners are installed.
		if (total == 0) {
			nameTv.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout)findViewById(R.id.layout_listview);
			layout.setVisibility(View.GONE);
			
			TextView currentId = (TextView) findViewById(R.id.textview_current_id);
			currentId.setTextSize(50);
			currentId.setPadding(0, 0, 0, 40);
			currentId.setText("无流水记录!\n");
		} else {
			// Shows the first record. The four buttons then move currentNum and redraw.
			currentNum = 0;
			refreshUI(currentNum);
			
			Button firstPage = (Button) findViewById(R.id.button_firstpage);
			Button prePage = (Button) findViewById(R.id.button_prepage);
			Button nextPage = (Button) findViewById(R.id.button_nextpage);
			Button lastPage = (Button) findViewById(R.id.button_lastpage);

			firstPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						currentNum = 0;
						refreshUI(currentNum);
					}
				}
			});

			prePage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						// Clamped at 0, so Previous on the first record just redraws it.
						--currentNum;
						if (currentNum < 0)
							currentNum = 0;
						refreshUI(currentNum);
					}
				}
			});

			nextPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						// Clamped at total-1: with 3 records, Next on the third stays at index 2.
						++currentNum;
						if (currentNum > total - 1)
							currentNum = total - 1;
						refreshUI(currentNum);
					}
				}
			});

			lastPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (total == 0) {
						ToastUtil.toast("无流水记录", 1, 0, 0);
					} else {
						currentNum = total - 1;
						refreshUI(currentNum);
					}
				}
			});

		}
	}
	

	
	private void refreshUI(int num) {
		// Must come before getItemList, because each Item reads its tag from currentRecord in its
		// constructor.
		currentRecord = records.get(num);

		List<Item> itemList = getItemList();
		
		
		lstImageItem.clear();
		for(Item item:itemList){
			// Items whose tag was absent keep null content, and those formatted to an empty string
			// are skipped, so a page can have fewer rows than the item list.
			if(item.getContent() != null){
				String content = item.getContent().toString();
				if(!content.isEmpty()){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemLabel",item.getLabel());
					map.put("ItemValue", content);
					lstImageItem.add(map);
				}
			}
		}
		mAdapter.notifyDataSetChanged();

		TextView currentId = (TextView) findViewById(R.id.textview_current_id);
		// Shown one-based, e.g. index 0 of 5 reads 第 1/5 条.
		currentId.setText("第 " + (num + 1) + "/" + total + " 条");
		// The page buttons are made visible only when the item list has more than one entry, which
		// the default single-item list never has.
		if( itemList.size() > 1){
			btnLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Default list: one Item with an empty label and tag. Subclasses override this to choose rows,
	 * their order and formatting.
	 */
	protected List<Item> getItemList(){
		List<Item> itemList = Arrays.asList(new Item("",""));
		return itemList;
	}


	/**
	 * Inner class so its constructor can read currentRecord. Content stays null when the record
	 * lacks the tag. format runs inside the constructor, so an override runs before its own
	 * subclass is fully built.
	 */
	class Item{
		private String label;
		private String content;
		
		public Item(String label, String contentTag){
			this.label = label;
			if(currentRecord.contains(contentTag)){
				this.content = format(currentRecord.getTLV(contentTag).getValue());
			}
		}
		
		public Object getContent(){
			return content;
		}
		
		public Object getLabel(){
			// Appends a colon to the label for display.
			return label + ":";
		}
		
		public String format(String contentValue){
			return (contentValue == null) ? "" : contentValue;
		}
		
		
	}
	
	private class SpecialAdapter extends SimpleAdapter {
		 
	    private int[] colors = new int[] { 0xffD9EEDB, 0xffFFFFFF};
	 
	 public SpecialAdapter(Context context, List<HashMap<String, Object>> data,
	   int resource, String[] from, int[] to) {
	  super(context, data, resource, from, to);
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	  View view = super.getView(position, convertView, parent);
	  // Row backgrounds alternate: even positions get the first colour and odd positions the
	  // second.
	  int colorPos = position % colors.length;
	  view.setBackgroundColor(colors[colorPos]);
	  return view;
	 }
	}
	
	@Override
	public void onTimeout() {
		super.onTimeout();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME, CLEAR and BACK are all consumed and call quit. Other keys go to the base class.
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			quit();
			return true;
		} else if ((KeyEvent.KEYCODE_CLEAR == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode)) {
			quit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The magnetic-stripe, manual-entry and phone-card hooks below do nothing or return null or
	 * false. Only the contact and contactless paths start the reader.
	 */
	@Override
	protected void setHint(String message) {
	}

	@Override
	protected EditText getHandInputEdit() {
		return null;
	}

	@Override
	protected void onMagCardStriped(boolean[] hasTrack, String[] track) {
	}

	@Override
	protected void showCardErrorMessage(String message) {
	}

	@Override
	protected void onMagCardError(int error) {
	}

	@Override
	protected void onRfCardActivate() {
		// The prompt changes before the reader starts, so it is on screen while the card is read.
		mDialog.setInfoText("处理中，请勿移卡！");
		mDialog.updateUI();
		// Queues runnableUi, which only sleeps 100 ms on the handler's thread.
		handler.post(runnableUi);
		// 1: contactless source
		recordReader.start(1);
	}
	

	@Override
	protected PBOCTransaction.PBOCTransactionHandler getPBOCTransactionHandler() {
		return null;
	}

	@Override
	protected void onRfPhoneCardActivate(RFDriver driver) {
	}
	
	@Override
	protected void onRfCardError(boolean isCardReset, int errorCode){
		// Card errors outside the record reader all store the same message and end with
		// finish("error").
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

	@Override
	protected void onInsertCardPowerup(int drivertype, byte[] atrs) {
		mDialog.setInfoText("处理中，请勿拔卡！");
		mDialog.updateUI();
		handler.post(runnableUi);
		// 0: contact card source
		recordReader.start(0);
	}
	

	@Override
	protected void onInsertCardError(boolean isCardInsert,int errorCode) {
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}

	@Override
	protected void onFallback(boolean isMagCard) {
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}
	
	@Override
	protected void onServiceCrash(){
		getTransactionContext().setValue("error", "交易明细查询失败！");
		finish("error");
	}

	/**
	 * Bound to the looper of the thread that constructs the activity. Only a message with what 0
	 * changes the prompt text.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == 0) {
				mDialog.setInfoText("处理中，请勿拔卡！");
				mDialog.updateUI();
			}
			super.handleMessage(msg);
		}
		
	};
	Runnable runnableUi = new Runnable(){
	    @Override
	    public void run() {
	        try {
				// Sleeps 100 ms on the handler's thread. An interrupt is only printed.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	     }
	};
}
