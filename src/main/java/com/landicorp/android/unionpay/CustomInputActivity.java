/*
 * A step screen that collects one value from a single input field, filters it as it is typed and
 * validates the whole value on confirm before saving it. The views are set up in onFirstResume
 * rather than onCreate: initContentView reads the step parameters, then initInputType turns the
 * inputType parameter into a maximum length, a regular expression and an optional Validator.
 * checkValueValid runs in two modes: a lenient one on every edit, whose failure rolls the field
 * back to the last accepted text, and a strict one on confirm that adds emptiness, GBK byte-length
 * and date checks. A confirmed value is padded, saved to the transaction context, and the step
 * finishes with success.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.StringPaddingFormat;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomInputActivity extends BaseStepActivity {
	private EditText editor;

	private String inputType;

	private String hint;

	private String hint2;

	/**
	 * Extra check run after the regex; initInputType sets it for the date and time types, and for
	 * NUM when minValue is given.
	 */
	private Validator validator;
	private StringPaddingFormat paddingFormat = new StringPaddingFormat();

	private String label = "";

	private String initValue = "";
	private String notNullHint;

	/**
	 * Cancel behaviour: null quits the step and "next" advances; any other value makes cancel do
	 * nothing.
	 */
	private String onCancel;

	private String regEx;

	/**
	 * Limits are counted in GBK bytes, with -1 meaning no limit; a length suffix on inputType
	 * overrides maxLen.
	 */
	private int maxLen;

	private int minLen;

	/**
	 * Context key that also receives the confirmed value when it is set.
	 */
	private String output;

	private String maxlenHint;

	private String minlenHint;

	private String errorHint;

	private String title;

	/**
	 * When true, which is the default, an empty value is refused on confirm.
	 */
	private boolean isNotNull = true;
	private static final String TYPE_NUMBER = "NUM";
	private String minValue;
	private static final String TYPE_NAME = "NAME";
	private static final String TYPE_ALNUM = "ALNUM";
	private static final String TYPE_DATE_MMDD = "MMDD";
	private static final String TYPE_DATE_YYMM = "YYMM";
	private static final String TYPE_DATE_YYMMDD = "YYMMDD";
	private static final String TYPE_DATE_YYYYMMDD = "YYYYMMDD";
	private static final String TYPE_TIME_HHMMSS = "HHMMSS";
	/**
	 * Pad alignment name; useAutoPadding swaps left and right before handing it to the formatter.
	 */
	private String autoPadding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_input);
	}

	private void initContentView() {
		grantParametersFromContext();
		// Padding defaults: left alignment, the first character of the padding parameter ('0' by
		// default) and length -1 unless len is given.
		paddingFormat.setAlign(getParameterFromContext("align", "left"));
		paddingFormat.setPadding(getParameterFromContext("padding", "0")
				.charAt(0));
		paddingFormat.setLength(getParameterFromContext("len", -1));
		maxLen = getParameterFromContext("maxlen", -1);
		minLen = getParameterFromContext("minlen", -1);
		minValue = getParameterFromContext("minValue", null);
		isNotNull = getParameterFromContext("notNull", true);

		// Uses the main hint as the empty-value message when no dedicated text was given.
		if (notNullHint == null) {
			notNullHint = hint;
		}
		title = getParameterFromContext("title", getTransactionName());
		((TextView) findViewById(R.id.text_title)).setText(title);
		((InputView) findViewById(R.id.input_view)).setIMEnabled(false);
		editor = ((InputView) findViewById(R.id.input_view)).getInputEt();
		editor.setText(initValue);
		// Home quits. Enter confirms and Clear cancels, but only when hideSoftInputFromWindow
		// reports that nothing was hidden, so while the soft keyboard is up the first press just
		// closes it. Up and down arrows are swallowed.
		editor.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (1 == event.getAction()) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_HOME:
						quit();
						return true;
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										INPUT_METHOD_SERVICE);
						if (!imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0)) {
							onConfirm();
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_UP:
						return true;
					case KeyEvent.KEYCODE_CLEAR:
						imm = (InputMethodManager) v.getContext()
								.getSystemService(INPUT_METHOD_SERVICE);
						if (!imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0)) {
							onCancel();
						}
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		// Needs editor to be assigned already, since it attaches the text watcher to it.
		initInputType();
		((TextView) findViewById(R.id.text_hint)).setText(hint);
		if (hint2 != null) {
			((TextView) findViewById(R.id.text_hint_bottom)).setText(hint2);
		}
		((InputView) findViewById(R.id.input_view)).getLabelTv().setText(label);
		findViewById(R.id.button_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onConfirm();
					}
				});
		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCancel();
					}
				});
	}

	private void onConfirm() {

		// Strict validation runs first; if the padded value is empty nothing is saved, but the
		// step still finishes with success.
		String value = editor.getText().toString();
		if (checkValueValid(value, true)) {
			value = paddingFormat.format(value);
			if (!value.isEmpty()) {
				getTransactionContext().saveFieldValue(value);
				if (output != null) {
					setContextValue(output, value);
				}
			}
			finish("success");
		}

	}

	protected void onCancel() {
		if (onCancel == null) {
			quit();
		} else if ("next".equals(onCancel)) {
			next();
		}
	}

	private boolean checkValueValid(String value, boolean isFinal) {
		// Lenient mode (isFinal false) accepts an empty field so the user can delete everything,
		// and it skips the emptiness, length and date-length checks; the regex and validator still
		// run. In strict mode with minLen 4, "12" is rejected, and two Chinese characters count as
		// 4 GBK bytes against maxLen.
		if (!isFinal && value.isEmpty()) {
			return true;
		}
		if (isFinal) {
			if (value.isEmpty()) {
				if (isNotNull) {
					ToastUtil.toast(notNullHint);
					return false;
				} else {
					return true;
				}
			}
			byte[] gbkData = null;
			try {
				gbkData = value.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
			}
			if (minLen > -1 && minLen > gbkData.length) {
				if (minlenHint != null) {
					ToastUtil.toast(minlenHint);
				} else {
					ToastUtil.toast("位数不足,请重输!");
				}
				return false;
			}
			// Exceeding maxLen fails without any message when no maxlenHint is set.
			if (maxLen > -1 && maxLen < gbkData.length) {
				if (maxlenHint != null) {
					ToastUtil.toast(maxlenHint);
				}
				return false;
			}
			// The MMdd and yyMM formats match these names ignoring case, so a value shorter than 4
			// gets the too-short message here before DateValidator can report a format error.
			if (validator != null && validator instanceof DateValidator) {
				String format = ((DateValidator) validator).getFormat();
				if (("MMDD".equalsIgnoreCase(format) || "YYMM"
						.equalsIgnoreCase(format)) && !value.isEmpty()
						&& value.length() < 4) {
					ToastUtil.toast("位数不足,请重输!");
					return false;
				}
			}

		}
		// On every edit this decides whether a keystroke stays: typing a letter into a NUM field
		// fails here and the watcher restores the previous text. The error hint appears only on
		// confirm.
		if (regEx != null) {

			if (!value.matches(regEx)) {
				if (errorHint != null && isFinal) {
					ToastUtil.toast(errorHint);
				}
				return false;
			}
		}
		if (validator != null) {
			if (!validator.check(value, isFinal)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onFirstResume() {
		super.onResume();
		initContentView();

	}

	@Override
	protected void onPause() {
		super.onPause();
		InputView.setInputMethodPara((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE), 1, null);
	}

	/**
	 * 根据输入类型，进行相应的事件绑定处理功能
	 */
	private void initInputType() {
		// The watcher removes itself before setText so the rollback does not re-enter
		// onTextChanged, then registers again; lastText starts as initValue, which is already in
		// the field.
		editor.addTextChangedListener(new TextWatcher() {
			private String lastText = editor.getText().toString();

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				editor.removeTextChangedListener(this);
				if (!checkValueValid(text.toString(), false)) {
					editor.setText(lastText);
					editor.setSelection(lastText.length());
				} else {
					lastText = text.toString();
				}
				editor.addTextChangedListener(this);
			}

			@Override
			public void afterTextChanged(Editable arg) {
			}
		});
		// The type picks the rules. NUM, NAME and ALNUM match by prefix and may carry a length
		// suffix: "NUM6" sets maxLen 6 and the regex ^[0-9]{0,6}$, and plain "NUM" with no maxlen
		// allows any number of digits. The date and time types must match exactly.
		if (inputType != null) {
			if (inputType.startsWith(TYPE_NUMBER)) {
				int len = getMaxLengthFromType(inputType, TYPE_NUMBER);
				if (len > -1) {
					maxLen = len;
				}
				useAutoPadding(maxLen);
				if (maxLen > 0) {
					regEx = "^[0-9]{0," + maxLen + "}$";
				} else {
					regEx = "^[0-9]{0,}$";
				}
				if (minValue != null) {
					validator = new NumValueValidator(minValue);
				}
			} else if (inputType.startsWith(TYPE_NAME)) {
				int len = getMaxLengthFromType(inputType, TYPE_NAME);
				if (len > -1) {
					maxLen = len;
				}
				useAutoPadding(maxLen);
				// Chinese characters, digits and ASCII letters, with length enforced only by the
				// GBK byte check on confirm.
				regEx = "^[一-龥0-9A-Za-z]{0,}$";
				setIMEnabled(true);
			} else if (inputType.startsWith(TYPE_ALNUM)) {
				int len = getMaxLengthFromType(inputType, TYPE_ALNUM);
				if (len > -1) {
					maxLen = len;
				}
				useAutoPadding(maxLen);
				if (maxLen > 0) {
					regEx = "^[0-9A-Za-z]{0," + maxLen + "}$";
				} else {
					regEx = "^[0-9A-Za-z]{0,}$";
				}
				setIMEnabled(true);
			} else if (inputType.equals(TYPE_DATE_YYMMDD)) {
				regEx = "^[0-9]{0,6}$";
				validator = new DateValidator("yyMMdd", "请检查日期格式!");
			} else if (inputType.equals(TYPE_DATE_YYYYMMDD)) {
				regEx = "^[0-9]{0,8}$";
				validator = new DateValidator("yyyyMMdd", "请检查日期格式!");
			} else if (inputType.equals(TYPE_DATE_MMDD)) {
				regEx = "^[0-9]{0,4}$";
				validator = new DateValidator("MMdd", "请检查日期格式!");
			} else if (inputType.equals(TYPE_TIME_HHMMSS)) {
				regEx = "^[0-9]{0,6}$";
				validator = new DateValidator("HHmmss", "请检查时间格式!");
			} else if (inputType.equals(TYPE_DATE_YYMM)) {
				regEx = "^[0-9]{0,4}$";
				validator = new DateValidator("yyMM", "请检查日期格式!");
			}
		}
	}

	/**
	 * Acts only when autoPadding is set: left becomes right alignment, right becomes left and any
	 * other value passes through, and the pad length becomes the field's max length, replacing the
	 * len parameter.
	 */
	private void useAutoPadding(int maxLen2) {
		if (autoPadding != null) {
			paddingFormat
					.setAlign(autoPadding.equals("left") ? "right"
							: autoPadding.equals("right") ? "left"
									: autoPadding);
			paddingFormat.setLength(maxLen2);
		}
	}

	/**
	 * Parses the text after the prefix: "NUM12" gives 12, while "NUM" and a non-numeric suffix
	 * such as "NUMX" both give -1.
	 */
	private int getMaxLengthFromType(String have, String compareTo) {
		int len = -1;
		if (compareTo.length() != have.length()) {
			try {
				len = Integer
						.parseInt(have.substring(compareTo.length(), have.length()));
			} catch (NumberFormatException e) {
			}
		}
		return len;
	}

	private void setIMEnabled(boolean b) {
		((InputView) findViewById(R.id.input_view)).setIMEnabled(b);
	}

	@Override
	protected void back() {
		onCancel();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setType(2009);
	}

	/**
	 * 日期格式检查
	 */
	class DateValidator implements Validator {
		String format;
		String errorHint;

		DateValidator(String format, String errorHint) {
			this.format = format;
			this.setErrorHint(errorHint);
		}

		public String getFormat() {
			return format;
		}

		public void setErrorHint(String errorHint) {
			this.errorHint = errorHint;
		}

		@Override
		public boolean check(String value, boolean isFinal) {
			boolean result;
			if (isFinal) {
				result = isValidDate(value, this.format);
			} else {
				result = true;
			}
			if (!result && errorHint != null) {
				ToastUtil.toast(errorHint);
			}
			return result;
		}

		/**
		 * The trimmed input must be as long as the pattern, then a non-lenient parse must format
		 * back to the same text: with MMdd, "0230" fails because February 30 is rejected, and
		 * "123" fails the length test.
		 */
		public boolean isValidDate(String inDate, String format) {
			if (inDate == null) {
				return false;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			if (inDate.trim().length() != dateFormat.toPattern().length()) {
				return false;
			}

			dateFormat.setLenient(false);
			try {
				Date date = dateFormat.parse(inDate);
				return dateFormat.format(date).equals(inDate);
			} catch (ParseException pe) {
				return false;
			}
		}
	}

	/**
	 * 输入值校验接口
	 */
	interface Validator {
		public boolean check(String value, boolean isFinal);
	}

	class NumValueValidator implements Validator {

		private int minValue;

		/**
		 * minValue must parse as an int, or this throws NumberFormatException while initInputType
		 * builds the validator.
		 */
		public NumValueValidator(String minValue) {
			this.minValue = Integer.parseInt(minValue);
		}

		@Override
		public boolean check(String value, boolean isFinal) {
			boolean result = true;
			if (isFinal) {
				// Only reached with a non-empty digit string. A value too large for an int is
				// above any int minValue, so it passes.
				try {
					int number = Integer.parseInt(value);
					if (number < minValue) {
						result = false;
					}
				} catch (NumberFormatException e) {
				}
			}
			return result;
		}
	}
}
