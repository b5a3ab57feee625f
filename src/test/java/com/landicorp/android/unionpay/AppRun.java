package com.landicorp.android.unionpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.CloseGuard;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.finance.app.MenuActivity;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.hoststub.AcquirerHost;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.service.FinanceService;
import com.landicorp.android.unionpay.util.BeepSound;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app run as a user runs it, from SplashActivity on, on the device, PIN pad and acquirer host
 * stand-ins, printing each screen it reaches. AppStartTest is the start; tests of the jobs that
 * follow it extend this class. Robolectric only creates the activities the app starts, hands
 * results back and keeps the clock at the pace of real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UnionPayApplication.class)
public abstract class AppRun {
	protected static final String TMK = "0123456789ABCDEFFEDCBA9876543210";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected AcquirerHost host;
	protected final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	protected final List<Activity> callers = new ArrayList<Activity>();
	protected final List<Integer> requests = new ArrayList<Integer>();
	protected String shown = "", screen = "";
	protected int toasts, dialogs;

	@Before
	public void bringUp() throws Exception {
		// each run is a new process for the app: its beeper singleton starts its thread anew
		Constructor<BeepSound> fresh = BeepSound.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		Field beep = BeepSound.class.getDeclaredField("instance");
		beep.setAccessible(true);
		beep.set(null, fresh.newInstance());
		// the terminal's speaker: each sound the app loads plays for 200 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// the app leaves cursors to the garbage collector: no report of each
		CloseGuard.setReporter(new CloseGuard.Reporter() {
			public void report(String message, Throwable allocationSite) {
			}

			public void report(String message) {
			}
		});
		// the PIN pad: its key store, with the terminal master key loaded in place 1
		System.setProperty("pinpad.store", new File(tmp.getRoot(), "pinpad.txt").getPath());
		Pinpad pinpad = new Pinpad(2, "IPP");
		assertTrue(pinpad.open() && pinpad.format() && pinpad.loadMainKey(1, BytesUtil.hexString2Bytes(TMK)));
		pinpad.close();
		// the acquirer host and the terminal parameter file that points the app at it; the runs that
		// sign switch the electronic signature (02000001) back on
		host = new AcquirerHost(TMK, "123456", new File("."));
		int port = host.start();
		File dir = tmp.newFolder("param", "D086UCUPylAND");
		FileWriter w = new FileWriter(new File(dir, "parafile"));
		w.write("01000045=2\n02000001=false\n01000062=127.0.0.1\n01000063=" + port + "\n01000064=127.0.0.1\n01000065=" + port + "\n");
		w.close();
		System.setProperty("eptand.paramdir", dir.getParent());
		// the host's part of a local child activity's launch (LocalActivityManager): the system context
		// and its package manager's answer to the SDK sandbox's package name
		Context system = RuntimeEnvironment.getApplication().getBaseContext();
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", system);
		final Object pm = ReflectionHelpers.getField(system.getPackageManager(), "mPM");
		ReflectionHelpers.setField(system.getPackageManager(), "mPM", Proxy.newProxyInstance(pm.getClass().getClassLoader(),
				pm.getClass().getInterfaces(), (proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName")
						? "com.android.sdksandbox" : method.invoke(pm, args)));
		// the device storage that the receipt screen writes the receipt's image to
		new File("/sdcard/unionPaySignImage").mkdirs();
		// the app's own FinanceService answers its bind
		FinanceService service = Robolectric.buildService(FinanceService.class).create().get();
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), FinanceService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(RuntimeEnvironment.getApplication(), FinanceService.class), service.onBind(bind));
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		// the process ends: its PIN pad closes, so a next run reads its own key store
		((UnionPayApplication) RuntimeEnvironment.getApplication()).getCurrentPinpad().close();
		System.clearProperty("pinpad.store");
		System.clearProperty("eptand.paramdir");
	}

	/** a key of the terminal parameter file set, for a run that changes it before the app starts */
	protected void terminalParameter(String key, String value) throws Exception {
		File f = new File(System.getProperty("eptand.paramdir"), "D086UCUPylAND/parafile");
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("(?m)^" + key + "=.*\n", "");
		Files.write(f.toPath(), (text + key + "=" + value + "\n").getBytes("UTF-8"));
	}

	/** splash to the login screen, then the operator and password typed and OK pressed after each */
	protected void login(String operator, String password) throws Exception {
		// the launcher has no caller: its entries keep callers and requests in step with screens
		callers.add(null);
		requests.add(-1);
		screens.add(Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true));
		Activity login = runUntil(LoginActivity.class, 60);
		type(login, R.id.inputview_oper, operator);
		type(login, R.id.inputview_password, password);
	}

	protected void type(Activity a, int id, String text) throws Exception {
		if (a.findViewById(id) == null && a instanceof ActivityGroup) {
			// a step's child screen shown inside it (its own window's views are apart)
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		}
		EditText et = ((InputView) a.findViewById(id)).getInputEt();
		et.requestFocus();
		et.setText(text);
		System.out.println("   > types " + text + " and presses OK");
		a.findViewById(R.id.button_ok).performClick();
		runFor(0.5);
	}

	/**
	 * presses the menu item, row or button shown as text, "n.text" or "n text" on the screen on
	 * top, once it shows and a menu's own transaction (POS状态检查 on resume), which drops presses, is over
	 */
	protected void press(final String text) throws Exception {
		final int[] pos = new int[1];
		run(new Callable<Boolean>() {
			public Boolean call() {
				return !top().isFinishing() && find(top().getWindow().getDecorView(), text, pos) != null && !busy();
			}
		}, 60);
		View v = find(top().getWindow().getDecorView(), text, pos);
		assertTrue("no " + text + " on " + top().getClass().getSimpleName(), v != null);
		System.out.println("   > presses " + text);
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			list.performItemClick(list.getChildAt(pos[0] - list.getFirstVisiblePosition()), pos[0], pos[0]);
		} else {
			click(v);
		}
		runFor(0.5);
	}

	/** the menu on top runs a transaction of its own */
	protected boolean busy() {
		return top() instanceof MenuActivity && (Boolean) ReflectionHelpers.getField(top(), "isTransactionStarted");
	}

	/** clickable, or in a clickable view or a list row: a title that shows the text is not */
	private static boolean pressable(View v) {
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.isClickable() || c.getParent() instanceof AdapterView) {
				return true;
			}
		}
		return false;
	}

	/** a view in a list row clicks as that row, else as the first clickable view it is in */
	private static void click(View v) {
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, pos);
				return;
			}
			if (c.isClickable()) {
				c.performClick();
				return;
			}
		}
	}

	/** the view under v that shows the text, or the list whose item at pos[0] does */
	private static View find(View v, String text, int[] pos) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (a.getItem(i) instanceof Map && shows(((Map<?, ?>) a.getItem(i)).get("text"), text)) {
					pos[0] = i;
					return v;
				}
			}
		}
		if (v instanceof TextView && shows(((TextView) v).getText(), text) && pressable(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text, pos);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** a text shown as it is, as "n.text" or as "n text" (spaces in either left out) */
	private static boolean shows(Object shown, String text) {
		String s = String.valueOf(shown).replace(" ", ""), t = text.replace(" ", "");
		return s.equals(t) || s.matches("\\d+\\.?" + java.util.regex.Pattern.quote(t));
	}

	protected Activity runUntil(final Class<? extends Activity> screen, double seconds) throws Exception {
		Activity a = run(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(top());
			}
		}, seconds);
		assertTrue("stayed on " + top().getClass().getSimpleName(), screen.isInstance(a));
		return a;
	}

	protected void runFor(double seconds) throws Exception {
		run(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, seconds);
	}

	/** waits for the transaction's receipt screen (PrintInfoActivity), gives the texts it shows and goes on with ENTER */
	protected String receipt() throws Exception {
		Activity a = runUntil(PrintInfoActivity.class, 60);
		String r = screen;
		System.out.println("   > presses ENTER");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		runFor(0.5);
		return r;
	}

	/** lets the main looper and the background threads run until done or the time is up */
	protected Activity run(Callable<Boolean> done, double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		long last = System.currentTimeMillis();
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			print();
			follow();
			print();
		}
		return top();
	}

	protected Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** creates each activity the app started and closes each it finished, handing its result back */
	protected void follow() throws Exception {
		ShadowActivity.IntentForResult next;
		while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
			// a screen that is closing hands back no result: one asked for comes from the open screen below it
			Activity caller = top();
			for (int j = screens.size() - 1; next.requestCode >= 0 && caller.isFinishing() && j > 0; ) {
				caller = screens.get(--j).get();
			}
			callers.add(caller);
			requests.add(next.requestCode);
			if (!top().isFinishing()) {
				// covered by a full screen: paused and stopped, as Android does
				screens.get(screens.size() - 1).pause().stop();
			}
			// the screen brought up gets the window focus, as Android gives it
			screens.add(Robolectric.buildActivity(cls, next.intent).setup().windowFocusChanged(true));
			print();
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (a.isFinishing()) {
				ActivityController<? extends Activity> c = screens.remove(i);
				if (i > 0 && i == screens.size() && !screens.get(i - 1).get().isFinishing()) {
					screens.get(i - 1).restart().resume().windowFocusChanged(true);
				}
				c.pause().stop().destroy();
				if (requests.get(i) >= 0) {
					shadowOf(callers.get(i)).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				callers.remove(i);
				requests.remove(i);
			}
		}
	}

	/** prints the screen on top (activity, title, texts shown), each new toast and dialog */
	protected void print() {
		Activity a = top();
		if (a != null) {
			StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " [" + a.getTitle() + "]");
			texts(a.getWindow().getDecorView(), sb);
			if (!screen.equals(sb.toString())) {
				System.out.println(screen = sb.toString());
				shown += sb + "\n";
			}
		}
		List<Toast> t = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < t.size(); toasts++) {
			StringBuilder sb = new StringBuilder("   toast: " + ReflectionHelpers.getField(shadowOf(t.get(toasts)), "text"));
			System.out.println(sb);
			shown += sb + "\n";
		}
		List<Dialog> d = ShadowDialog.getShownDialogs();
		for (; dialogs < d.size(); dialogs++) {
			StringBuilder sb = new StringBuilder("   dialog:");
			texts(d.get(dialogs).getWindow().getDecorView(), sb);
			System.out.println(sb);
			shown += sb + "\n";
		}
	}

	protected static void texts(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			CharSequence text = ((TextView) v).getText();
			boolean hidden = ((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod;
			sb.append(v instanceof EditText ? " [" : " ").append(hidden ? text.toString().replaceAll(".", "*") : text).append(v instanceof EditText ? "]" : "");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
