package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.setup.OperManageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/**
 * Operator management as operator 00 reaches it: an operator added (a second time refused), one
 * deleted, 00's own password changed, and the operator added signing on with the password given.
 */
public class OperatorScreensTest extends ScreenRun {

	@Test
	public void operatorsAddedDeletedAndAddedOneSignsOn() throws Exception {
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
		ShadowDialog.getLatestDialog().dismiss();
		// operator 05 deleted
		row("05").getButton().performClick();
		runFor(0.5);
		fillDialog();
		assertTrue(screen, screen.contains(" 04 删除 06 删除 "));
		// operator 00's own password changed
		pickRight(R.id.gridview, 2);
		enter("操作员号码：", "00");
		enter("请输入原密码：", "123456");
		enter("请输入新密码：", "654321");
		enter("请再次输入新密码：", "654321");
		press("保存");
		assertTrue(shown.contains("toast: 密码修改成功"));
		assertEquals("654321", app().getDatabaseManager().getTable("operator").findRecordById("00").get("password"));
		press("取消");
		runUntil(LoginActivity.class, 10);

		type(top(), R.id.inputview_oper, "06");
		type(top(), R.id.inputview_password, "1111");
		runUntil(MainMenuActivity.class, 60);
		assertEquals("06", app().getApplicationParameter("loginOper"));
	}

	private UnionPayApplication app() {
		return (UnionPayApplication) RuntimeEnvironment.getApplication();
	}
}
