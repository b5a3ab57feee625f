package com.landicorp.android.unionpay.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.landicorp.android.unionpay.MySwitchButton;
import com.landicorp.android.unionpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetupRowAndInputViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void amountRowShowsCentsAsYuanAndSavesThemBack() {
		EditView row = new EditView(context, "退货限额：", "EditText", EditView.COLOR[1]);
		row.setEditProperty(6, 9);
		EditText et = row.getInputEt();

		et.setText("500000");
		assertEquals("5000.00", et.getText().toString());
		// SetSwitchActivity saves the text without its point.
		assertEquals("500000", et.getText().toString().replace(".", ""));

		et.setText("0");
		assertEquals("", et.getText().toString());
		et.setText("5");
		assertEquals("0.05", et.getText().toString());
	}

	@Test
	public void switchRowTogglesAndTellsItsListener() {
		EditView row = new EditView(context, "磁道是否加密", "SwitchButton", EditView.COLOR[0]);
		assertNull(row.getInputEt());
		final boolean[] heard = new boolean[1];
		row.getSwitchButton().setSwitchState(false);
		row.setOnSwitchListener(new MySwitchButton.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				heard[0] = isSwitchOn;
			}
		});
		row.getSwitchButton().performClick();
		assertTrue(heard[0]);
	}

	@Test
	public void inputViewTakesLabelAndTypeFromLayoutAttributes() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.label, "密码：")
				.addAttribute(R.attr.editType, "3")
				.build();
		InputView view = new InputView(context, attrs);
		assertEquals("密码：", view.getLabelTv().getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
				view.getInputEt().getInputType());

		// Stock Android has no setInputMethodPara: the call goes on without it.
		InputView.setInputMethodPara((InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE), InputType.TYPE_CLASS_NUMBER, null);
	}
}
