/*
 * Manages the terminal's master keys: it sets the stored key slot index and single or double key
 * length, loads a master key typed in by hand, and receives one over a serial link. Picking a
 * left-panel position calls updateUI to reset the right panel, then fills it with setting items or
 * a one-image grid. Setting items are validated together by checkValue and then saved in list
 * order by savePara. Serial download runs downKey on a worker thread and reports back through the
 * Handler. The volatile cancelFlag links the worker to the cancel controls. On pause, back and
 * timeout, switchToWorkMode returns the pinpad to work mode.
 */
package com.landicorp.android.unionpay.setup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.SecurityUtil;
import com.landicorp.android.unionpay.ChooseDialog;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.executable.IcDownKey;
import com.landicorp.android.unionpay.util.ToastUtil;
import com.landicorp.pinpad.IntWraper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 实现密钥管理的IC下载、获取密钥、秘钥算法设置等功能
 */
public class SetMKeyActivity extends CommonSetupActivity {
	/**
	 * These ids serve as both dialog ids for showDialog and message codes for handler, so one
	 * constant can mean different things in each place.
	 */
	private static final int IS_SURE_TO_DOWNLOAD = 0;
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int CHOOSE_PORT = 3;
	private SetupUIHandler UIHandler;
	/**
	 * Receives the worker thread's progress messages on the main thread: IS_SURE_TO_DOWNLOAD opens
	 * the DOWNLOADING progress dialog, DOWNLOADING closes it, and any other code toasts mResult,
	 * whether it holds a success or an error text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == IS_SURE_TO_DOWNLOAD)
				showDialog(DOWNLOADING);
			else if (msg.what == DOWNLOADING)
				removeDialog(DOWNLOADING);
			else
				ToastUtil.toast(mResult, 0, 110, 340);
			super.handleMessage(msg);
		}
	};
	private FinanceApplication mApplication;
	private List<SettingItem> items;
	private LinearLayout layout, layoutGrid;
	private View mainView;
	private LayoutInflater inflater;
	private Pinpad pinpad;
	private int mCurrentUI;
	private EditText newIndexEt, newMkEt;
	int newMkIndex;
	byte[] szKeyBuf;
	/**
	 * Set to true on the UI thread by the progress dialog's cancel button or keys, and polled by
	 * downKey on the worker thread between serial reads, so it is volatile.
	 */
	private volatile boolean cancelFlag;
	private String mResult;
	private View view;
	private SerialPort serialPort;
	private SetCommLayout commLayout;

	private Integer[] mResourceICDown = { R.drawable.ic_down_key_state };
	private Integer[] mResourceDownKey = { R.drawable.down_key_state };
	
	/**
	 * Entries line up with the selection index of the CHOOSE_PORT dialog: index 0 opens COM2 and
	 * index 1 opens USBD.
	 */
	private String [] portList = new String[]{"COM2","USBD"};

	@SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.set_mk_layout, null);
		layout = (LinearLayout) mainView.findViewById(R.id.layout);
		layoutGrid = (LinearLayout) mainView.findViewById(R.id.layout_grid);
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication) getApplication();
		UIHandler = getHandler();
		pinpad = mApplication.getCurrentPinpad();
		if (pinpad == null){
			Log.i("SetMKeyMenu","pinpad = null");
			ToastUtil.toast("pinpad不存在", 1, 110, 340);
		}
		else
			Log.i("SetMKeyMenu","pinpad != null");
		// Default port, used when the port dialog's OK button starts a download without a port
		// being picked.
		serialPort = new SerialPort("COM2");
		initView();
		setTimeout(120);
	}
	

	@Override
	protected void onResume() {
		ToastUtil.cancel();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Leaving the screen while the pinpad is in key-loading mode would leave it there, so it
		// is switched back before pausing.
		switchToWorkMode();
		super.onPause();
	}
	
	@Override
	protected void initView() {
		setTitle("密钥管理");
		addImage(new Integer[] { R.drawable.set_key_icload_normal,
				R.drawable.set_key_index_normal, R.drawable.set_key_handset_normal,
				R.drawable.set_key_destype_normal, R.drawable.set_key_down_normal }, new Integer[] {
				R.drawable.set_key_icload_hover, R.drawable.set_key_index_hover,
				R.drawable.set_key_handset_hover, R.drawable.set_key_destype_hover,
				R.drawable.set_key_down_hover }, new Integer[] {
				R.drawable.set_key_icload_state, R.drawable.set_key_index_state,
				R.drawable.set_key_handset_state, R.drawable.set_key_destype_state,
				R.drawable.set_key_down_state });
		setLayRight(mainView);
		setListener(new ItemClickListener() {

			@Override
			public void clickItem(int postion) {
				// updateUI must run before the add method: for positions 1 to 3 it empties items
				// and removes the old views, so the new items are not added on top of the previous
				// page's.
				updateUI(postion);
				switch (postion) {
				case 0:/* IC下载 */
					addICDownItems();
					break;
				case 1:/* 主密钥索引设置 */
					addMKIndexItems();
					break;
				case 2:/* 手动下载主密钥 */
					addMKeyItems();
					break;
				case 3:/* 密钥算法设置 */
					addDesTypeItems();
					break;
				case 4:
					addDownKeyItems();
					break;
				default:
					break;
				}
				UIHandler.showLayRight();

			}
		});
		super.initView();
		// The screen opens on position 2, manual master key entry, with its items built right
		// away.
		updateLayLeft(2);
		updateUI(2);
		addMKeyItems();
	}

	protected void addDownKeyItems() {
		updateGridView(mResourceDownKey, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					showDialog(CHOOSE_PORT);
					break;
				}
			}
		});
	}

	/*
	 * IC下载
	 */
	protected void addICDownItems() {
		updateGridView(mResourceICDown, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:/* IC下载 */
					icDownKey();
					break;
				}
			}
		});

	}

	/*
	 * 密钥算法设置
	 */
	protected void addDesTypeItems() {
		int count = 0;
		// The desType parameter edited here is read by the manual key check, where "0" requires 16
		// hex characters and "1" requires 32.
		items.add(new SpinnerItem(this, mApplication, "密钥算法设置", "desType", EditView.COLOR[count++]) {
			@Override
			public void initView() {
				setSpinnerItems(new String[] { "单倍长", "双倍长" });
				super.initView();
			}

			@Override
			public void savePara() {
				super.savePara();
				ToastUtil.toast("密钥算法设置修改成功");
			}
		});
		// items was cleared by updateUI, so this loop wires and shows only the item just added;
		// enter validates and saves, and cancel leaves through onTimeout, not onBackPressed.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setListener(new SettingItem.SettingItemListener() {
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}

				@Override
				public void onKeyCancelPressed() {
					onTimeout();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	/*
	 * 手动下载主密钥
	 */
	protected void addMKeyItems() {
		int count = 0;
		items.add(new EditItem(this, mApplication, "主密钥索引号：", "pinpad.mainkeyIndex",
				EditView.COLOR[count++]) {
			@Override
			public boolean checkValue() {
				String index = getEditView().getInputEt().getText().toString();
				// The screen shows the stored index minus one, so the typed value must be 0 to 30;
				// for example 30 gives 31 and passes, while 31 gives 32 and is rejected.
				if ((index.length() != 0) && (Integer.parseInt(index) + 1 <= 31))
					return super.checkValue();
				else {
					setErrorInfo("主密钥索引错");
					return false;
				}
			}

			@Override
			public void initView() {
				newIndexEt = getEditView().getInputEt();
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
				newIndexEt.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View arg0, int keyCode, KeyEvent event) {
						boolean result = true;
						// Only the release (action 1) of key code 28 leaves the screen; any other
						// key returns false so the EditText still handles it.
						if ((1 == event.getAction()) && (28 == keyCode))
							onBackPressed();
						else
							result = false;
						return result;
					}
				});
			}

			@Override
			public void savePara() {
				// Does not write the parameter; it keeps the one-based slot in newMkIndex for the
				// key item's savePara, which runs after this one because savePara goes through
				// items in list order. Typing 4 gives slot 5.
				newMkIndex = Integer.valueOf(newIndexEt.getText().toString()) + 1;
			}
		});
		items.add(new EditItem(this, mApplication, "主密钥：", "", EditView.COLOR[count++]) {
			@Override
			public boolean checkValue() {
				boolean result = false;
				String MKey = getEditView().getInputEt().getText().toString();
				// The required length follows desType: a double length key is 32 hex characters
				// (16 bytes), a single one 16 characters (8 bytes); any other desType value skips
				// both checks.
				if ((MKey.length() != 32)
						&& mApplication.getApplicationParameter("desType").equals("1"))
					setErrorInfo("请输入32位密钥");
				else if ((MKey.length() != 16)
						&& mApplication.getApplicationParameter("desType").equals("0"))
					setErrorInfo("请输入16位密钥");
				else
					result = super.checkValue();
				return result;
			}

			@Override
			public void initView() {
				newMkEt = getEditView().getInputEt();
				// only hex digits are accepted
				newMkEt.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void afterTextChanged(Editable s) {
						try {
							String str = s.toString();
							StringBuilder hex = new StringBuilder();
							for (int i = 0; i < str.length(); i++) {
								int temp = (int) str.charAt(i);
								// Keeps characters '0'-'9', 'A'-'F' and 'a'-'f' by their ASCII
								// codes and drops the rest; for example "1G2z" becomes "12".
								if (((temp >= 48) && (temp <= 57)) || ((temp >= 65) && (temp <= 70)) || ((temp >= 97) && (temp <= 102)))
									hex.append(str.charAt(i));
							}
							// The text is replaced only when a character was dropped. Calling
							// replace re-enters this watcher, but the second pass changes nothing,
							// so it stops there.
							if (hex.length() != str.length()) {
								s.replace(0, s.length(), hex);
							}
						} catch (Exception e) {
						}
					}
				});
				// 32 characters is the longest valid key (double length), so the filter also caps
				// single length input, which checkValue then limits to exactly 16.
				InputFilter[] filtersTest = { new InputFilter.LengthFilter(32) };
				newMkEt.setFilters(filtersTest);
			}

			/*
			 * 手动下载主密钥
			 */
			@Override
			public void savePara() {
				// The pinpad is opened here and stays open across the confirmation dialog;
				// saveHandputMasterKey or the dialog's cancel button closes it.
				szKeyBuf = BytesUtil.hexString2Bytes(newMkEt.getText().toString());
				pinpad.open();
				IntWraper mode = new IntWraper();
				// Reads the key-loading mode. If that fails with error 50, the pinpad is
				// formatted, and a format that succeeds counts as success; any other failure is
				// toasted and the pinpad closed.
				boolean ret = pinpad.getKapMode(mode);
				if (!ret && pinpad.getLastError() == 50)
					ret = pinpad.format();
				if (ret) {
					// In work mode the load first needs confirmation, because the OK button
					// formats the pinpad and so clears the master keys already loaded; otherwise
					// the key loads at once.
					if (pinpad.isWorkMode(mode))
						/*
						 * 清除密钥
						 */
						showDialog(IS_SURE_TO_DOWNLOAD);
					else
						saveHandputMasterKey(newMkIndex, szKeyBuf);
				} else {
					ToastUtil.toast(pinpad.getErrorDescription(pinpad.getLastError()),
							1, 110, 340);
					pinpad.close();
				}
			}

		});

		for (int i = 0; i < items.size(); i++) {
			items.get(i).setListener(new SettingItem.SettingItemListener() {
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}

				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	/*
	 * 主密钥索引设置
	 */
	protected void addMKIndexItems() {
		int count = 0;
		items.add(new EditItem(this, mApplication, "主密钥索引设置：", "pinpad.mainkeyIndex",
				EditView.COLOR[count++]) {
			@Override
			public boolean checkValue() {
				String index = getEditView().getInputEt().getText().toString();
				if ((index.length() != 0) && (Integer.parseInt(index) + 1 <= 31))
					return super.checkValue();
				else {
					setErrorInfo("请正确输入密钥索引");
					return false;
				}
			}

			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
				int currentIndex = Integer.parseInt(mApplication.getApplicationParameter("pinpad.mainkeyIndex"))
						- 1;
				getEditView().getInputEt().setText(String.valueOf(currentIndex));
			}

			@Override
			public void savePara() {
				int mainkeyIndex = Integer.parseInt(getEditView().getInputEt().getText().toString()) + 1;
				mApplication.setApplicationParameter("pinpad.mainkeyIndex", String.valueOf(mainkeyIndex));
				ToastUtil.toast("主密钥索引修改成功");
			}
		});

		for (int i = 0; i < items.size(); i++) {
			items.get(i).setListener(new SettingItem.SettingItemListener() {
				@Override
				public void onKeyEnterPressed() {
					checkValue();
				}

				@Override
				public void onKeyCancelPressed() {
					onBackPressed();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	private void updateGridView(Integer[] image, AdapterView.OnItemClickListener listener) {
		GridView gridview = (GridView) mainView.findViewById(R.id.gridview);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < image.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", image[i]);
			lstImageItem.add(map);
		}

		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem, R.layout.download_item,
				new String[] { "ItemImage" }, new int[] { R.id.item_image });
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(listener);
	}


	/*
	 * IC下载
	 */
	protected void icDownKey() {
		IcDownKey icDownKey = new IcDownKey(this);
		icDownKey.setApplication(mApplication);
	}

	/*
	 * 手动下载主密钥
	 */
	private void saveHandputMasterKey(int index, byte[] key) {
		// The key goes into the one-based slot set by the index item. The pinpad is closed on both
		// paths, and only on success are the fields emptied for the next entry.
		if (!pinpad.loadMainKey(index, key, false)) {
			Log.i("SetMKeyMenu setkey",pinpad.getErrorDescription(pinpad.getLastError()));
			ToastUtil.toast(pinpad.getErrorDescription(pinpad.getLastError()),
					1, 110, 340);
			pinpad.close();
		} else {
			ToastUtil.toast("主密钥下装成功", 1, 110, 340);
			pinpad.close();
			newIndexEt.setText("");
			newMkEt.setText("");
			newMkEt.clearFocus();
		}
	}
	
	/*
	 * 获取密钥
	 */
	Runnable downRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The worker never touches views: it posts messages so the handler shows the progress
			// dialog, then closes it and toasts the result on the main thread.
			handler.sendEmptyMessage(IS_SURE_TO_DOWNLOAD);
            mResult = downKey();	
			handler.sendEmptyMessage(DOWNLOADING);
			// Cleared after each run so a cancel from an earlier download does not stop the next
			// one at its first poll.
			cancelFlag = false;
			handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
		}
	};

    public String downKey() {
       	byte[] baMKey1 = new byte[8];
       	byte[] baMKey2 = new byte[8];
       	byte[] baCKey = new byte[8];
       	byte[] baBuf = new byte[17];
       	String sTmpKey = "STARTSSD";
       	byte[] szTmpKey = sTmpKey.getBytes();
       	byte[] szMKeyBuf = null;
       	
        // Any failure after the port opens resets it with init(8, 78, 8) and closes it before
        // returning the error text, so the next download can open it again.
        if (serialPort.open() == 0) {
        	serialPort.init(4, 78, 8);
        	serialPort.clearInputBuffer();
        	int nFailTime = 0;
        	int nLen = 0;
        	byte []szRecvBuf = new byte[256];
        	// Loops until the buffer starts with byte 2. The counter rises once per pass, so at
        	// most 30 reads of up to 1000 each are tried; the 31st pass returns a timeout text,
        	// and cancelFlag is checked before every read.
        	do {
				Integer.valueOf(mApplication.getCommunicationParameter("timeout"));
				nFailTime++;
				if (nFailTime > 30) {
					serialPort.init(8, 78, 8);
					serialPort.close();
					return "超时退出";
				}
				if (cancelFlag){
					serialPort.init(8, 78, 8);
					serialPort.close();
					return "取消下装";
				}
				nLen = serialPort.read(szRecvBuf, 1000);
				Log.i("receive data length",String.valueOf(nLen));
			} while (szRecvBuf[0] != 2);

			// One is taken off for the leading byte 2. A 20-byte frame gives 19 and an 8-byte key;
			// a 28-byte frame gives 27 and a 16-byte key. Any other length is rejected.
			nLen--;
			if ((nLen != 19) && (nLen != 27)) {
				serialPort.init(8, 78, 8);
				serialPort.close();
				return "数据长度错误" + String.valueOf(nLen);
			}

			// Byte 1 holds a zero-based key id; adding one follows the same one-based slot rule as
			// the index settings, so a received 0 loads slot 1.
			int nKeyId = szRecvBuf[1] + 1;
			int nKeyLen = 8;
			if (nLen == 19) {
				nKeyLen = 8;
			}
			if (nLen == 27)
				nKeyLen = 16;

			if (nKeyLen == 8) {
				System.arraycopy(szRecvBuf, 2, baMKey1, 0, 8);
				System.arraycopy(szRecvBuf, 10, baCKey, 0, 8);
				// Single length frame: key bytes 2-9, check bytes 10-17. The check must give the
				// ASCII text "00000000" through SecurityUtil.undes with the key, or the frame is
				// refused.
				baBuf = SecurityUtil.undes(baMKey1, baCKey);
				String sCheckedBuf = new String(baBuf);
				if ((baBuf == null) || (!sCheckedBuf.equals("00000000"))) {
					serialPort.init(8, 78, 8);
					serialPort.close();
					return "接收数据错误";
				}

				szMKeyBuf = SecurityUtil.undes(szTmpKey, baMKey1);
			}
			
			if (nKeyLen == 16) {
				System.arraycopy(szRecvBuf, 2, baMKey1, 0, 8);
				System.arraycopy(szRecvBuf, 10, baMKey2, 0, 8);
				System.arraycopy(szRecvBuf, 18, baCKey, 0, 8);
				// Double length frame: key halves at bytes 2-9 and 10-17, check at 18-25. The
				// check goes through undes with the first half, des with the second, and undes
				// with the first again, and must end as "00000000".
				baBuf = SecurityUtil.undes(baMKey1, baCKey);
				if (baBuf != null) {
					baBuf = SecurityUtil.des(baMKey2, baBuf);
					if (baBuf != null)
						baBuf = SecurityUtil.undes(baMKey1, baBuf);
				} else {
					Log.i("downKey 1","szBuf is null");
				}
				String sCheckedBuf = new String(baBuf);
				if ((baBuf == null) || (!sCheckedBuf.equals("00000000"))) {
					if (baBuf == null)
						Log.i("downKey 2", "szBuf is null");
					Log.i("baBuf data", BytesUtil.bytes2HexString(baBuf));
					serialPort.init(8, 78, 8);
					serialPort.close();
					return "接收数据错误";
				} else
					Log.i("masterkey", "check successfully");
				// Each eight-byte half is run through SecurityUtil.undes with the bytes of
				// "STARTSSD", and the results are joined first half then second half into the
				// 16-byte key.
				szMKeyBuf = new byte[16];
				System.arraycopy(SecurityUtil.undes(szTmpKey, baMKey1), 0, szMKeyBuf, 0, 8);
				System.arraycopy(SecurityUtil.undes(szTmpKey, baMKey2), 0, szMKeyBuf, 8, 8);
			}

            // send acknowledgement over the serial port
			for (int i = 0; i < baBuf.length; i++) {
				baBuf[i] = 0;
			}
			// The reply is five bytes long, so any write count other than 5 is treated as a failed
			// write.
			String writingData = "0200000301";
			baBuf = BytesUtil.hexString2Bytes(writingData);
			if (5 != serialPort.write(baBuf, 1000)) {
				serialPort.init(8, 78, 8);
				serialPort.close();
				return "串口写数据错";
			}
			serialPort.init(8, 78, 8);
			serialPort.clearInputBuffer();
			serialPort.close();
			// The port is reset and closed before the pinpad is used, so the key is loaded
			// whatever happens to the port afterwards.
			if (!pinpad.open()) {
				Log.i("SetMKenMenu",pinpad.getErrorDescription(pinpad.getLastError()));
				return "打开密码键盘错";
			}
			// Formats before loading, as the manual path's confirmation step does. The format
			// result is not checked; only loadMainKey's result decides success.
			pinpad.format();
			if (!pinpad.loadMainKey(nKeyId, szMKeyBuf)) {
				Log.i("SetMKenMenu",pinpad.getErrorDescription(pinpad.getLastError()));
				pinpad.close();
				return pinpad.getErrorDescription(pinpad.getLastError());
			}
			// A successful load also saves the received slot and the key length ("1" for 16 bytes,
			// "0" for 8), so the index and algorithm pages then show what was loaded.
			mApplication.setApplicationParameter("pinpad.mainkeyIndex", String.valueOf(nKeyId));
			mApplication.setApplicationParameter("desType", nKeyLen == 16?"1":"0");
			mApplication.syncApplicationParameters();
			pinpad.close();
			Log.i("SetMKeyMenu","下装主密钥成功");
        } else 
			return "打开串口错";
		return "下装主密钥成功";
	}

	/**
	 * A missing pinpad, already toasted in onCreate, makes this do nothing.
	 */
	private void switchToWorkMode() {
		if (pinpad == null)
			return;
		pinpad.open();

		IntWraper mode = new IntWraper();
		boolean ret = pinpad.getKapMode(mode);
		// Uses the same mode probe as manual key entry, with error 50 recovered by formatting. A
		// pinpad already in work mode is left as it is, and the pinpad is closed on every path.
		if (!ret && pinpad.getLastError() == 50)
			ret = pinpad.format();
		if (ret) {
			if (!pinpad.isWorkMode(mode))
				pinpad.switchToWorkMode();
		} else
			ToastUtil.toast(pinpad.getErrorDescription(pinpad.getLastError()), 1,
					110, 340);
		pinpad.close();
	}

	private void updateUI(int pos) {

		// Positions 0 and 4 show the image grid and leave items as they are; positions 1 to 3 show
		// the item list, emptied. mCurrentUI is kept for checkValue in every case.
		switch (pos) {
		case 0:/* IC下载 */
		case 4:
			layout.setVisibility(View.GONE);
			layoutGrid.setVisibility(View.VISIBLE);
			break;
		case 1:/* 设置 */
		case 2:
		case 3:
			// Clearing items as well as the views matters: savePara runs over every item, so stale
			// items would save values for a page that is no longer shown.
			clearItems(items);
			layoutGrid.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			layout.removeAllViews();
			break;
		default:
			break;
		}
		mCurrentUI = pos;
	}

	@Override
	protected void checkValue() {
		if (UIHandler.isRightShown()) {
			switch (mCurrentUI) {
			case 1:/* 主密钥索引设置 */
			case 2:/* 手动下载主密钥 */
			case 3:/* 密钥算法设置 */
				// Every item must pass before anything is saved: the first failure toasts its
				// error and returns, so a partly valid page writes nothing.
				for (int i = 0; i < items.size(); i++) {
					if (!items.get(i).checkValue()) {
						ToastUtil.toast(items.get(i).getErrorInfo());
						return;
					}
				}
				// On the manual key page this saves the index into newMkIndex and then starts the
				// pinpad load, in that order.
				savePara();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void savePara() {
		// Parameters set by the items are written together by syncApplicationParameters after all
		// of them have run.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).savePara();
		}
		mApplication.syncApplicationParameters();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		/* 是否确定下装密钥 */
		case IS_SURE_TO_DOWNLOAD:
			// Warning shown when the pinpad is in work mode. OK formats it, re-enables both input
			// fields and loads the pending key into newMkIndex. Cancel only closes the pinpad
			// opened by the key item's savePara.
			CustomDialog customDialog = new CustomDialog(this, 0);
			customDialog.setInfoText("当前主密钥正在使用中\n一旦切换到下装密钥状态\n将清除所有已下装的主密钥\n是否继续？");
			customDialog.setOnClickListener(new CustomDialog.OnClickListener() {
				@Override
				public void onOkClicked() {
					pinpad.format();
					newIndexEt.setEnabled(true);
					newMkEt.setEnabled(true);
					removeDialog(id);
					saveHandputMasterKey(newMkIndex, szKeyBuf);
				}

				@Override
				public void onCancelClicked() {
					removeDialog(id);
					pinpad.close();
				}
			});
			return customDialog;
		case CHOOSE_PORT:
			ChooseDialog chooseDialog = new ChooseDialog(this,portList) {
				
				@Override
				protected boolean onSelect(int index) {
					removeDialog(id);
					// Selecting a port builds a new SerialPort and starts a download thread at
					// once; an index outside the list keeps the previous port but still starts the
					// download.
					switch (index + 1) {
					case 1:
						serialPort = new SerialPort("COM2");
						break;
					case 2:
						serialPort = new SerialPort("USBD");
						break;
					}
					new Thread(downRunnable).start();
					return true;
				}
			};
			chooseDialog.setOnKeyListener(new ChooseDialog.OnKeyListener() {
				
				// OK starts the download on the current serialPort, COM2 unless an earlier
				// selection replaced it.
				@Override
				public void onOkClicked() {
						removeDialog(id);
	                    new Thread(downRunnable).start();
				}
				
				@Override
				public void onCancelClicked() {
					removeDialog(id);
				}
			});
			chooseDialog.setChooseTitle("请选择端口");
			return chooseDialog;
		/* 下装密钥 */
		case DOWNLOADING:
			customDialog = new CustomDialog(this, 0);
			customDialog.setOffset(182, 0);
			customDialog.setInfoText("主密钥下装中，请稍候...");
			customDialog.setButtonHidden(true, false);
			customDialog.setOnClickListener(new CustomDialog.OnClickListener() {
				@Override
				public void onOkClicked() {
					removeDialog(id);
				}

				@Override
				public void onCancelClicked() {
					// Cancel only raises the flag; the worker sees it before its next read, resets
					// and closes the port, and returns the cancel text.
					cancelFlag = true;
					removeDialog(id);
				}
			});
			customDialog.setOnKeyListener(new DialogKeyListener());
			return customDialog;
		}
		return super.onCreateDialog(id);

	}

	private class DialogKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = true;
			// Returning true consumes the key: key code 3 is swallowed with no action, key codes 4
			// and 28 request cancellation, and any other key goes on to the dialog.
			switch (keyCode) {
			case 3:
				break;
			case 4:
			case 28:
				cancelFlag = true;
				break;
			default:
				result = false;
			}
			return result;
		}
	}

	@Override
	public void onTimeout() {
		// As in onPause and onBackPressed, the pinpad goes back to work mode before the screen's
		// normal timeout handling.
		switchToWorkMode();
		super.onTimeout();
	}

	@Override
	public void onBackPressed() {
		switchToWorkMode();
		super.onBackPressed();
	}

	@Override
	protected List<SettingItem> getItems() {
		return items;
	}
}
