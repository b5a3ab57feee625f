package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.setup.OperManageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Operator management as operator 00 reaches it: an operator added (a second time refused) then
 * signing on with the password given.
 */
public class OperatorScreensTest extends ScreenRun {

	@Test
	public void addedOperatorSignsOnAndDuplicateIsRefused() throws Exception {
		login("00", "123456");
		screen(OperManageActivity.class);
		pick(R.id.gridview, 0);
		pickRight(R.id.gridview, 3);
		press("增加柜员");
		fillDialog("06", "1111", "1111");
		assertTrue(shown.contains(" 06 "));
		press("增加柜员");
		fillDialog("06", "2222", "2222");
		assertTrue(shown.contains("toast: 该操作员已存在!"));
		press("取消");
		runUntil(LoginActivity.class, 10);

		type(top(), R.id.inputview_oper, "06");
		type(top(), R.id.inputview_password, "1111");
		runUntil(MainMenuActivity.class, 60);
		assertEquals("06", ((UnionPayApplication) RuntimeEnvironment.getApplication()).getApplicationParameter("loginOper"));
	}
}
