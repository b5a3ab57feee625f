/*
 * Runs one long path as operator 99 through the merchant, communication, key and password setup
 * screens. Most saves are first tried with a wrong or empty value, and the refusal toast is
 * checked, before a good value is saved. restart then closes every screen and resets app state.
 * The second half logs in with the new password and reads the saved merchant and timeout values
 * back from the screens, so the parts must run in this order.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.setup.SetCommActivity;
import com.landicorp.android.unionpay.setup.SetMKeyActivity;
import com.landicorp.android.unionpay.setup.SetMerchantActivity;
import com.landicorp.android.unionpay.setup.SetPwdActivity;
import com.landicorp.android.unionpay.util.BeepSound;

import java.lang.reflect.Constructor;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The setup screens that operator 99 reaches: a merchant id change that the safe password guards,
 * a communication field left empty, a master key typed in, the system password changed, and the
 * settings saved there read back after the app restarts.
 */
public class SetupScreensTest extends ScreenRun {

	@Test
	public void settingsSavedOnSetupScreensSurviveRestart() throws Exception {
		login("99", "12345678");
		screen(SetUpMenuActivity.class);
		press("商户参数设置");
		screen(SetMerchantActivity.class);
		pick(R.id.gridview, 0);
		enter("商户号", "898310048990001");
		enter("商户名", "测试商户");
		press("保存");
		// A wrong safe password is refused and the merchant id stays unchanged; the dialog is then
		// filled again with 888888, which saves.
		fillDialog("000000");
		assertTrue(shown.contains("toast: 安全密码错误!"));
		assertFalse("898310048990001".equals(app().getApplicationParameter("merchantId")));
		fillDialog("888888");
		assertTrue(shown.contains("toast: 商户参数修改成功"));
		press("取消");
		screen(SetUpMenuActivity.class);

		press("通讯参数设置");
		screen(SetCommActivity.class);
		pick(R.id.gridview, 0);
		// this terminal's screen stands upright: it has no Ethernet, the user picks wireless
		((Spinner) top().findViewById(R.id.spinner_comm_type)).setSelection(0);
		runFor(0.5);
		// An empty host IP is refused before the valid IP and port are entered and saved.
		enter("主机IP设置：", "");
		press("保存");
		assertTrue(shown.contains("toast: 主机IP不合法"));
		enter("主机IP设置：", "127.0.0.1");
		enter("主机端口设置：", "6000");
		press("保存");
		assertTrue(shown.contains("toast: 通讯参数修改成功"));
		assertEquals("wireless", app().getCommunicationParameter("type"));
		assertEquals("127.0.0.1", app().getCommunicationParameter("host.ip"));
		pick(R.id.gridview, 1);
		// The second grid item shows the timeout row. An empty timeout is refused; 45 is saved and
		// read back after the restart.
		enter("超时时间：", "");
		press("保存");
		assertTrue(shown.contains("toast: 请正确输入超时时间"));
		enter("超时时间：", "45");
		press("保存");
		press("取消");

		press("密钥管理");
		screen(SetMKeyActivity.class);
		pick(R.id.gridview, 2);
		enter("主密钥索引号：", "2");
		enter("主密钥：", "00112233445566778899AABBCCDDEEFF");
		press("保存");
		// Saving the key may or may not leave a dialog open; fillDialog with no texts only presses
		// its OK.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			fillDialog();
		}
		assertTrue(shown.contains("toast: 主密钥下装成功"));
		press("取消");

		press("密码管理");
		screen(SetPwdActivity.class);
		pick(R.id.gridview, 0);
		enter("请输入原密码：", "12345678");
		enter("请输入新密码：", "87654321");
		// The new password 87654321 is the one the login after the restart must use.
		enter("请再次输入新密码：", "87654321");
		press("保存");
		assertTrue(shown.contains("toast: 密码修改成功"));

		restart();
		login("99", "87654321");
		screen(SetUpMenuActivity.class);
		press("商户参数设置");
		screen(SetMerchantActivity.class);
		// Read from the screen rather than the parameters, to show that the restarted screen loads
		// what was saved.
		assertEquals("898310048990001", row("商户号").getInputEt().getText().toString());
		assertEquals("测试商户", row("商户名").getInputEt().getText().toString());
		press("取消");
		screen(SetUpMenuActivity.class);
		press("通讯参数设置");
		screen(SetCommActivity.class);
		pick(R.id.gridview, 1);
		assertEquals("wireless", app().getCommunicationParameter("type"));
		assertEquals("45", row("超时时间：").getInputEt().getText().toString());
	}

	private UnionPayApplication app() {
		return (UnionPayApplication) RuntimeEnvironment.getApplication();
	}

	/** the app's process ends and starts again: its screens close and it reads its settings anew */
	private void restart() throws Exception {
		// Closes all screens first and then the PIN pad. It then clears isInited and replaces
		// BeepSound's static instance with a new one, built through its declared no-argument
		// constructor made accessible.
		quit();
		System.out.println("   > the app starts again");
		app().getCurrentPinpad().close();
		ReflectionHelpers.setField(app(), "isInited", false);
		Constructor<BeepSound> fresh = BeepSound.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		ReflectionHelpers.setStaticField(BeepSound.class, "instance", fresh.newInstance());
	}
}
