package com.landicorp.android.unionpay.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.R;

import java.lang.reflect.Method;

/**
 * Label and input field of the input screens and dialogs, placed in layout XML. Attributes
 * (styleable InputView): label (string), special (boolean: a bold label),
 * refrence (drawable shown after the field), background (drawable of the field) and editType
 * (integer: 1 text, 2 digits, 3 masked digits, as CustomDialog's codes).
 */
public class InputView extends LinearLayout {

	private TextView labelTv;
	private EditText inputEt;
	private boolean special;

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		labelTv = new TextView(context);
		inputEt = new EditText(context);
		inputEt.setSingleLine(true);
		addView(labelTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(inputEt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputView);
			labelTv.setText(a.getString(R.styleable.InputView_label));
			special = a.getBoolean(R.styleable.InputView_special, false);
			Drawable background = a.getDrawable(R.styleable.InputView_background);
			if (background != null) {
				inputEt.setBackgroundDrawable(background);
			}
			Drawable refrence = a.getDrawable(R.styleable.InputView_refrence);
			if (refrence != null) {
				ImageView image = new ImageView(context);
				image.setImageDrawable(refrence);
				addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			setEditType(a.getInt(R.styleable.InputView_editType, 0));
			a.recycle();
		}
		if (special) {
			labelTv.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	private void setEditType(int type) {
		switch (type) {
		case CustomDialog.TEXT:
			inputEt.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case CustomDialog.NUMBER:
			inputEt.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case CustomDialog.PASSWORD:
			inputEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			inputEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			break;
		default:
			break;
		}
	}

	public EditText getInputEt() {
		return inputEt;
	}

	public TextView getLabelTv() {
		return labelTv;
	}

	/**
	 * Whether the soft input method opens for the field; turning it off also hides a keyboard that
	 * is showing.
	 */
	public void setIMEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			inputEt.setShowSoftInputOnFocus(enabled);
		}
		if (!enabled) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(inputEt.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Calls the terminal ROM's InputMethodManager.setInputMethodPara(type, para) where the platform
	 * has it; stock Android lacks it and the call is skipped.
	 */
	public static void setInputMethodPara(InputMethodManager imm, int type, Object para) {
		for (Method m : imm.getClass().getMethods()) {
			if ("setInputMethodPara".equals(m.getName()) && m.getParameterTypes().length == 2) {
				try {
					m.invoke(imm, type, para);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}
}
