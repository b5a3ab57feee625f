/*
 * Dialog that lists numbered options; the user chooses by tapping a row or pressing a digit from 1
 * to 9. Either way the dialog is dismissed and the zero-based index goes to the onSelect hook,
 * which here does nothing and returns false, so subclasses override it to act on the choice.
 * Enter, Back and Clear go to an optional OnKeyListener when one is set. Without a listener, Enter
 * picks the first option, and Back or Clear dismisses only after setCancelAble(true).
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseDialog extends Dialog {
	private String[] optionList;
	private String[] resultList;
	private ListView listView;
	/**
	 * Never reassigned here, so every row gets the "n." prefix from getOptionText.
	 */
	private String listStyle = "index";
	private boolean isCancelAble = false;
	private WindowManager.LayoutParams lp;
	private OnKeyListener onKeyListener;

	public interface OnKeyListener {
		void onOkClicked();

		void onCancelClicked();
	}

	public ChooseDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose);
		this.optionList = new String[0];
		initView();
	}

	public ChooseDialog(Context context, String[] optionList) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose);
		this.optionList = optionList;
		initView();
	}

	private void initView() {
		// 设置对话框的位置
		Window dialogWindow = getWindow();
		lp = dialogWindow.getAttributes();
		// The window is anchored left and centred vertically, then moved 280 pixels right through
		// lp.x, which takes effect on setAttributes.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		lp.x = 280;// 新位置X坐标
		dialogWindow.setAttributes(lp);
		((TextView) findViewById(R.id.text_title)).setText("请选择：");
		listView = (ListView) findViewById(R.id.listView_choose);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < optionList.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", getOptionText(i));
			data.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(getContext(), data, R.layout.choose_row, new String[] { "text" },
				new int[] { R.id.textView_chooseRow });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row position matches the optionList index, because rows are added in array
				// order.
				dismiss();
				onSelect(arg2);
			}
		});
		setOnShowListener(new DialogInterface.OnShowListener() {

			public void onShow(DialogInterface arg0) {
				getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			}
		});
	}

	private String getOptionText(int index) {
		// Example: index 0 with the option "Sale" becomes "1.Sale".
		return "index".equals(listStyle) ? (String) ((index + 1) + "." + optionList[index]) : optionList[index];
	}

	public void setCancelAble(boolean isCancelAble) {
		this.isCancelAble = isCancelAble;
	}

	public void setChooseTitle(String title) {
		((TextView) findViewById(R.id.text_title)).setText(title);
	}

	protected boolean onSelect(int index) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// Digit key codes are consecutive, so KEYCODE_3 gives index 2; a digit past the option
			// count is not handled here.
			int selectedNo = keyCode - KeyEvent.KEYCODE_1;
			if (selectedNo < optionList.length) {
				dismiss();
				onSelect(selectedNo);
				break;
			}
			return super.onKeyDown(keyCode, event);
		// With no listener and the cancelable flag false, Back and Clear are swallowed and the
		// dialog stays open.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
			// 取消
			if (onKeyListener != null)
				onKeyListener.onCancelClicked();
			else if (isCancelAble)
				dismiss();
			break;
		case KeyEvent.KEYCODE_ENTER:
			// 确定
			if (onKeyListener != null)
				onKeyListener.onOkClicked();
			else {
				// With no listener, Enter acts like choosing the first option, and it still calls
				// onSelect(0) when optionList is empty.
				dismiss();
				onSelect(0);
			}
			break;
		case KeyEvent.KEYCODE_HOME:
			// Home is consumed and ignored.
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public void setOnKeyListener(OnKeyListener listener) {
		this.onKeyListener = listener;
	}

	public OnKeyListener getClickListener() {
		return onKeyListener;
	}
}
