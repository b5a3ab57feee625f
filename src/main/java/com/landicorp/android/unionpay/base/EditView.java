/*
 * Builds one setup row in code: a label followed by a single widget picked by a type string, on a
 * background colour parsed from the given string. Only the widget that matches the type is
 * created, and the configuration methods each work on that widget alone. setEditProperty and the
 * amount watcher belong to EditText rows, setSpinnerItems to Spinner rows, and setOnSwitchListener
 * to SwitchButton rows. setEditProperty can be called again; each call replaces the previous input
 * type, masking, watcher and length filter.
 */
package com.landicorp.android.unionpay.base;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.landicorp.android.unionpay.MySwitchButton;
import com.landicorp.android.unionpay.R;

/**
 * One row of a setup screen: a label and one widget, chosen by type ("EditText", "SwitchButton",
 * "Spinner" or "Button"), on the background colour given (rows alternate COLOR[0] and COLOR[1]).
 * The getter of a widget the row does not hold returns null.
 */
public class EditView extends LinearLayout {

	/**
	 * Public and not final, so any caller can change the shared row colours for every row built
	 * afterwards.
	 */
	public static String[] COLOR = { "#FFFFFF", "#EEEEEE" };

	/** setEditProperty codes besides InputType.TYPE_CLASS_TEXT (1) and TYPE_CLASS_NUMBER (2). */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_NUMBER = 2;
	/**
	 * Masked numeric entry, with the input type and a password transformation applied together.
	 */
	public static final int TYPE_PASSWORD = 3;
	public static final int TYPE_IP = 4;
	public static final int TYPE_ASCII = 5;
	/**
	 * Switches on AmountWatcher, which rewrites what the user types into a value with two
	 * decimals.
	 */
	public static final int TYPE_AMOUNT = 6;

	private TextView labelTv;
	private EditText inputEt;
	private Spinner spinner;
	private MySwitchButton switchButton;
	private Button button;
	private TextWatcher amountWatcher;

	public EditView(Context context, String label, String type, String color) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Color.parseColor throws IllegalArgumentException if the string is not a colour it can
		// parse.
		setBackgroundColor(Color.parseColor(color));
		float textSize = 20;

		labelTv = new TextView(context);
		labelTv.setText(label);
		labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		labelTv.setTextColor(Color.BLACK);
		// The label has zero width and weight 1, so it shares the row's spare width with the
		// widget.
		addView(labelTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		View widget;
		if ("SwitchButton".equals(type)) {
			widget = switchButton = new MySwitchButton(context);
		} else if ("Spinner".equals(type)) {
			spinner = new Spinner(context);
			spinner.setId(R.id.editview_spinner);
			widget = spinner;
		} else if ("Button".equals(type)) {
			button = new Button(context);
			button.setText("删除");
			widget = button;
		} else {
			inputEt = new EditText(context);
			inputEt.setSingleLine(true);
			inputEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			widget = inputEt;
		}
		// Fields and spinners take weight 1 and so split the row evenly with the label; the switch
		// and the button keep only their natural size.
		if (inputEt != null || spinner != null) {
			addView(widget, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		} else {
			addView(widget, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public TextView getLabelTv() {
		return labelTv;
	}

	public EditText getInputEt() {
		return inputEt;
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public MySwitchButton getSwitchButton() {
		return switchButton;
	}

	public Button getButton() {
		return button;
	}

	/**
	 * @param inType 1 text, 2 digits, 3 masked digits, 4 IPv4 address, 5 ASCII text, 6 amount in
	 *            cents shown with two decimals ("500000" shows as "5000.00")
	 * @param maxLength the most characters the field takes, the amount's point included
	 */
	public void setEditProperty(int inType, int maxLength) {
		// The old watcher is removed before anything else, so repeated calls do not pile up amount
		// formatting on the field.
		if (amountWatcher != null) {
			inputEt.removeTextChangedListener(amountWatcher);
			amountWatcher = null;
		}
		// Clears a mask left over from an earlier password setting; only TYPE_PASSWORD puts it
		// back.
		inputEt.setTransformationMethod(null);
		switch (inType) {
		case TYPE_NUMBER:
			inputEt.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case TYPE_PASSWORD:
			inputEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			inputEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			break;
		case TYPE_IP:
			inputEt.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
			break;
		case TYPE_ASCII:
			inputEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			break;
		case TYPE_AMOUNT:
			inputEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			inputEt.addTextChangedListener(amountWatcher = new AmountWatcher());
			break;
		case TYPE_TEXT:
		default:
			inputEt.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}
		// Replaces every existing filter with this single length limit. For an amount, the decimal
		// point counts toward maxLength.
		inputEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public void setSpinnerItems(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.my_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Usable only on SwitchButton rows; on other rows there is no switch to attach the listener
	 * to.
	 */
	public void setOnSwitchListener(MySwitchButton.OnSwitchListener listener) {
		switchButton.setOnSwitchListener(listener);
	}

	/**
	 * Keeps the field as yuan with two decimals: only its digits count, leading zeros are dropped
	 * and no digits give an empty field.
	 */
	private class AmountWatcher implements TextWatcher {
		/**
		 * Set while the watcher rewrites the text itself, because s.replace calls afterTextChanged
		 * again.
		 */
		private boolean formatting;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (formatting) {
				return;
			}
			// Every non-digit is dropped first, then leading zeros. For example "0.050" becomes
			// "0050" and then "50".
			String digits = s.toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
			String text = "";
			if (digits.length() > 0) {
				// Pads to at least three digits so there is always a whole part. "50" becomes
				// "050" and shows as "0.50"; "5" shows as "0.05".
				while (digits.length() < 3) {
					digits = "0" + digits;
				}
				text = digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
			}
			// The text is rewritten only when it differs from what is shown, so the inner callback
			// finds it already formatted and the loop stops.
			if (!text.equals(s.toString())) {
				formatting = true;
				s.replace(0, s.length(), text);
				formatting = false;
			}
		}
	}
}
