/*
 * A dialog that either shows an info message or collects up to three labelled inputs, chosen by
 * the type passed to the two-argument constructor. That constructor inflates the layout and then
 * wires the views, hiding the input rows, info text or progress bar to suit the type. OK and
 * Cancel actions from the buttons, from key-up on the dialog and from key releases inside the
 * input fields all go to one OnClickListener, which callers set with setOnClickListener.
 * setLabelText decides how many input rows are visible, and that count governs what getInputEt
 * returns and which index setEditProperty accepts.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landicorp.android.unionpay.base.InputView;

import java.util.List;

/**
 * CustomDialog类-----显示提示信息/编辑二合一的对话框
 *
 */
public class CustomDialog extends Dialog {
	private TextView info = null;
	/**
	 * Three input rows, looked up in layout order in initView; only row 0 starts visible, rows 1
	 * and 2 start hidden.
	 */
	private InputView inputViews[];
	private ProgressBar progressBar;
	private Button ok, cancel;
	/**
	 * Stays INFO_DIALOG unless the two-argument constructor sets it, and only that constructor
	 * builds the views.
	 */
	private int mDialogType = INFO_DIALOG;
	public final static int INFO_DIALOG = 0;
	public final static int EDIT_DIALOG = 1;

	/**
	 * Input kinds for setEditProperty; PASSWORD uses the number input class as well but masks the
	 * characters.
	 */
	public final static int TEXT = 1;
	public final static int NUMBER = 2;
	public final static int PASSWORD = 3;

	private OnClickListener onClickListener;
	/**
	 * Row count from the last setLabelText call, used as setEditProperty's bound on index; it is 0
	 * until labels are set.
	 */
	private int num;
	/**
	 * Window attribute object read in initView; its x field holds the horizontal offset.
	 */
	private WindowManager.LayoutParams lp;
	/**
	 * Message 0, sent by updateUI, invalidates the info text, all three input rows and the
	 * progress bar so they redraw on the thread that created the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				info.invalidate();
				for (int i = 0; i < 3; i++) {
					inputViews[i].invalidate();
				}
				progressBar.invalidate();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Builds a bare dialog without inflating the layout or looking up views, so every view field
	 * stays null and the other methods need the two-argument constructor.
	 */
	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int dialogType) {
		super(context);
		// Window features must be requested before the content view is set, so this comes first;
		// the layout must be inflated before initView looks up its views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mDialogType = dialogType;
		setContentView();
		initView();
	}

	/**
	 * An override must supply a layout with the same view ids that initView looks up, or those
	 * lookups return null.
	 */
	protected void setContentView() {
		this.setContentView(R.layout.custom_dialog);
	}

	/** 初始化界面元素 */
	private void initView() {
		Window dialogWindow = getWindow();
		lp = dialogWindow.getAttributes();
		// Anchors the dialog to the left edge, vertically centred, then shifts it 280 px right
		// through lp.x; setAttributes applies the change.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		lp.x = 280;
		dialogWindow.setAttributes(lp);
		info = (TextView) this.findViewById(R.id.textview_info);
		inputViews = new InputView[3];
		inputViews[0] = (InputView) this.findViewById(R.id.inputview0);
		inputViews[1] = (InputView) this.findViewById(R.id.inputview1);
		inputViews[2] = (InputView) this.findViewById(R.id.inputview2);
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress_wait);
		inputViews[1].setVisibility(View.GONE);
		inputViews[2].setVisibility(View.GONE);
		for (int i = 0; i < 3; i++) {
			// Each input field forwards key releases (action 1 is ACTION_UP): Back or Clear acts
			// as Cancel and Enter as OK, and the key is consumed; other keys fall through to the
			// field.
			inputViews[i].getInputEt().setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (1 == event.getAction()) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_CLEAR:
							onClickListener.onCancelClicked();
							return true;
						case KeyEvent.KEYCODE_ENTER:
							onClickListener.onOkClicked();
							return true;
						default:
							break;
						}
					}
					return false;
				}
			});
		}
		ok = (Button) this.findViewById(R.id.button_ok);
		cancel = (Button) this.findViewById(R.id.button_cancel);
		// INFO_DIALOG hides the input row and progress bar, EDIT_DIALOG hides the info text and
		// progress bar; any other type leaves the info text, row 0 and the progress bar visible.
		switch (mDialogType) {
		case INFO_DIALOG:
			inputViews[0].setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		case EDIT_DIALOG:
			info.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		}
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickListener.onOkClicked();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickListener.onCancelClicked();
			}
		});
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The window type is switched to the fixed value 2009 each time the dialog is
				// shown.
				CustomDialog.this.getWindow().setType(2009);
			}
		});
		this.setCanceledOnTouchOutside(false);
	}

	/** 设置显示的信息 */
	public void setInfoText(String str) {
		info.setText(str);
	}

	/** 设置标签栏显示的字符串 */
	public void setLabelText(List<String> labels) {
		// All rows are hidden first, then the switch falls through from the highest count: 3
		// labels show rows 2, 1 and 0, and 2 labels show rows 1 and 0. A size of 0 or above 3
		// leaves every row hidden, while num still records that size.
		num = labels.size();
		inputViews[0].setVisibility(View.GONE);
		inputViews[1].setVisibility(View.GONE);
		inputViews[2].setVisibility(View.GONE);
		switch (labels.size()) {
		case 3:
			inputViews[2].setVisibility(View.VISIBLE);
			inputViews[2].getLabelTv().setText(labels.get(2));
		case 2:
			inputViews[1].setVisibility(View.VISIBLE);
			inputViews[1].getLabelTv().setText(labels.get(1));
		case 1:
			inputViews[0].setVisibility(View.VISIBLE);
			inputViews[0].getLabelTv().setText(labels.get(0));
		default:
			break;
		}
	}

	/** 设置第index个 EditView控件的属性 */
	public void setEditProperty(int index, int type, int length) {
		// Index is checked only against num from setLabelText. Each call replaces the field's
		// filters with one length filter, so length 6 caps the field at 6 characters; an unknown
		// type keeps the current input type but still applies the limit.
		if (index <= num) {
			switch (type) {
			case TEXT:
				inputViews[index].getInputEt().setInputType(
						InputType.TYPE_CLASS_TEXT);
				break;
			case NUMBER:
				inputViews[index].getInputEt().setInputType(
						InputType.TYPE_CLASS_NUMBER);
				break;
			case PASSWORD:
				inputViews[index].getInputEt().setInputType(
						InputType.TYPE_CLASS_NUMBER);
				inputViews[index].getInputEt().setTransformationMethod(
						PasswordTransformationMethod.getInstance());
				break;
			default:
				break;
			}
			inputViews[index].getInputEt().setFilters(
					new InputFilter[] { new InputFilter.LengthFilter(length) });// 设置输入字符串的最大长度
		}
	}

	/** 设置Dialog与屏幕左边边界的间隔，单位是px。 */
	public void setOffset(int x, int y) {
		lp.x = x;
	}

	/** 若要显示多行，请先调用setLabelText()设置需要显示的行数 */
	public EditText getInputEt(int index) {
		// Returns the field of row 0, 1 or 2 only while that row is shown, and null for a hidden
		// row or any other index; isShown also looks at the row's ancestors, so a row counts as
		// hidden while the dialog itself is not showing.
		EditText et = null;
		switch (index) {
		case 0:
			if (inputViews[index].isShown()) {
				return inputViews[index].getInputEt();
			}
			break;
		case 1:
			if (inputViews[index].isShown()) {
				return inputViews[index].getInputEt();
			}
			break;
		case 2:
			if (inputViews[index].isShown()) {
				return inputViews[index].getInputEt();
			}
			break;
		default:
			break;
		}
		return et;
	}

	/** 参数为true时，按钮隐藏，否则按钮显示 */
	public void setButtonHidden(boolean okHide, boolean cancelHide) {
		// onKeyUp checks these same visibilities to decide whether Back, Clear or Enter reach the
		// listener.
		if (okHide) {
			ok.setVisibility(View.GONE);
		} else {
			ok.setVisibility(View.VISIBLE);
		}
		if (cancelHide) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setVisibility(View.VISIBLE);
		}
		updateUI();
	}
	
	public void setProgressBarHidden(boolean isHidden){
	}

	public void updateUI() {
		// Posts message 0 to the handler, so the redraw runs later on the handler's thread rather
		// than inside the caller.
		handler.sendEmptyMessage(0);
	}

	public void setOnClickListener(OnClickListener listener) {
		this.onClickListener = listener;
	}

	public OnClickListener getClickListener() {
		return this.onClickListener;
	}

	/**
	 * 监听确定键和取消键
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// handled starts true, so Back, Clear and Enter are consumed while the dialog shows even
		// when the matching button is hidden or no listener is set, and every key is reported
		// handled while the dialog is not showing.
		boolean handled = true;
		if (isShowing()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CLEAR:
				if (onClickListener != null && cancel.isShown()) {
					onClickListener.onCancelClicked();
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
				if (onClickListener != null && ok.isShown()) {
					onClickListener.onOkClicked();
				}
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
			}
		}
		return handled;
	}

	/**
	 * Receives OK and Cancel from the buttons and keys; neither path in this class dismisses the
	 * dialog.
	 */
	public interface OnClickListener {
		public void onOkClicked();

		public void onCancelClicked();
	}

}
