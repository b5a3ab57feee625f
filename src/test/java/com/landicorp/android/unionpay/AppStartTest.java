package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the app run as a user runs it, from SplashActivity through the login and the
 * sign-on with the acquirer host stand-in to the main menu, printing each screen it reaches.
 */
public class AppStartTest extends AppRun {

	@Test
	public void reachesMainMenuAfterSignOnApprovedByHost() throws Exception {
		login("01", "0000");
		runUntil(MainMenuActivity.class, 60);
		assertEquals("LOGON", ((UnionPayApplication) RuntimeEnvironment.getApplication()).getApplicationParameter("loginState"));
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		login("01", "1234");
		runFor(3);
		assertTrue(top() instanceof LoginActivity);
		assertTrue(shown.contains("toast: 密码错误"));
	}

	@Test
	public void cancelAtOnceOnLoginLeavesWaitingLedOff() throws Exception {
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
		Activity login = runUntil(LoginActivity.class, 60);
		System.out.println("   > presses 取消");
		login.findViewById(R.id.button_cancel).performClick();
		runFor(1);
		assertTrue(screens.isEmpty());
		assertFalse(TerminalDevice.getInstance().isLedOn(1));
	}
}
