/*
 * Loads a transaction definition from XML and runs copies of it against a fresh context, recording
 * each step's name in the context value trail. A step's result picks what happens next. success
 * moves on to the next step, and a name in the step's own result list or in the global list
 * redirects or ends the run. Any other name ends the run with that name as the result. A condition
 * can skip a step, and an interceptor can end the run before a step. The main looper is drained
 * after each action so posted work finishes before the assertions.
 */
package com.landicorp.android.finance.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.landicorp.android.finance.transaction.util.SyncedSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/**
 * A transaction read from XML runs its steps in order, following step results, goto, conditions,
 * interceptors and global results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransactionFlowTest {

	/** A step that notes its name and finishes with its "result" parameter. */
	public static class Mark {
		public String execute(TransactionContext c) {
			String trail = c.getValue("trail");
			c.setValue("trail", (trail == null ? "" : trail) + c.getParameter("name"));
			return c.getParameter("result");
		}
	}

	/** Lets a step run unless the value "stop" is set. */
	public static class Stop {
		/**
		 * Returns success unless the context value stop is set. In that case that value becomes
		 * the result and, as the test shows, step c does not run.
		 */
		public String intercept(TransactionContext c) {
			String stop = c.getValue("stop");
			return stop == null ? "success" : stop;
		}
	}

	private static final String MARK = Mark.class.getName();
	private static final String XML = "<Transaction name=\"flow\">\n"
			+ "<global><result name=\"timeout\" end=\"TIMEOUT\"/></global>\n"
			+ "<step id=\"a\" class=\"" + MARK + "\"><param name=\"name\" value=\"a\"/><param name=\"result\" value=\"success\"/></step>\n"
			+ "<step id=\"b\" class=\"" + MARK + "\">\n"
			+ "  <condition value=\"@mode\" notEquals=\"skipB\"/>\n"
			+ "  <param name=\"name\" value=\"b\"/><param name=\"result\" value=\"@bResult\"/>\n"
			+ "  <result name=\"jump\" goto=\"d\"/>\n"
			+ "</step>\n"
			+ "<step id=\"c\" class=\"" + MARK + "\"><interceptor class=\"" + Stop.class.getName() + "\"/>"
			+ "<param name=\"name\" value=\"c\"/><param name=\"result\" value=\"success\"/></step>\n"
			+ "<step id=\"d\" class=\"" + MARK + "\"><param name=\"name\" value=\"d\"/><param name=\"result\" value=\"timeout\"/></step>\n"
			+ "</Transaction>";

	private static final String BACK_XML = "<Transaction name=\"back\">\n"
			+ "<step id=\"a\" ui=\"A\"><param name=\"name\" value=\"a\"/><result name=\"jump\" goto=\"c\"/></step>\n"
			+ "<step id=\"b\" ui=\"B\"><param name=\"name\" value=\"b\"/></step>\n"
			+ "<step id=\"c\" ui=\"C\"><param name=\"name\" value=\"c\"/></step>\n"
			+ "<step id=\"d\" ui=\"D\"><param name=\"name\" value=\"d\"/></step>\n"
			+ "</Transaction>";

	private TransactionSet set;
	private String result, trail;

	@Before
	public void load() {
		set = new TransactionSet();
		new TransactionConfigLoader().loadTransaction(new ByteArrayInputStream(XML.getBytes()), set);
	}

	/**
	 * Runs one fresh copy of flow with the given mode, result for step b and stop value. trail is
	 * read just before the run finishes, and result when it finishes.
	 */
	private void run(String mode, String bResult, String stop) {
		Application app = RuntimeEnvironment.getApplication();
		DefaultTransactionContext ctx = new DefaultTransactionContext(new SyncedSettings(app, "rev"),
				new SyncedSettings(app, "app"), new SyncedSettings(app, "comm"), null, null, null, null, null);
		ctx.setValue("mode", mode);
		ctx.setValue("bResult", bResult);
		ctx.setValue("stop", stop);
		// Runs a clone so the definition held by set is not the object being executed.
		Transaction t = set.findTransaction("flow").clone();
		t.setOnBeforeFinishListener(new Transaction.OnBeforeTransactionFinishListener() {
			public void onBeforeTransactionFinish(Transaction tr, TransactionContext c, String r) {
				trail = c.getValue("trail");
			}
		});
		t.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
			public void onTransactionFinish(String r) {
				result = r;
			}
		});
		// Cleared so that a run that never finishes cannot pass on the previous run's result.
		result = null;
		t.execute(ctx);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stepsFollowResultsAndGlobalResults() {
		// Runs a, b, c and d. d returns timeout, which only the global result list names, and that
		// ends the run as TIMEOUT.
		run("x", "success", null);
		assertEquals("abcd", trail);
		assertEquals("TIMEOUT", result);

		// b's jump result goes straight to d, so c never runs.
		run("x", "jump", null);
		assertEquals("abd", trail);
		assertEquals("TIMEOUT", result);

		// unknown is in neither result list, so the run ends after b with unknown as its result.
		run("x", "unknown", null);
		assertEquals("ab", trail);
		assertEquals("unknown", result);
	}

	@Test
	public void backAfterAJumpReturnsToTheScreenShownBefore() {
		// The test ends each screen step itself with onStepFinish: a jumps to c, and c succeeds to
		// d.
		new TransactionConfigLoader().loadTransaction(new ByteArrayInputStream(BACK_XML.getBytes()), set);
		Application app = RuntimeEnvironment.getApplication();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		DefaultTransactionContext ctx = new DefaultTransactionContext(new SyncedSettings(app, "rev"),
				new SyncedSettings(app, "app"), new SyncedSettings(app, "comm"), home, home, null, null, null);
		Transaction t = set.findTransaction("back").clone();
		t.execute(ctx);
		shadowOf(Looper.getMainLooper()).idle();
		t.onStepFinish("jump", false);
		shadowOf(Looper.getMainLooper()).idle();
		t.onStepFinish("success", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("d", ctx.getParameter("name"));
		// back returns to c, the step shown before d. It does not go to b, which the jump passed
		// over.
		t.onStepFinish("back", false);
		assertEquals("c", ctx.getParameter("name"));
	}

	@Test
	public void conditionsSkipAndInterceptorsStop() {
		// mode is skipB, so b's condition fails and b is skipped along with its jump. c and d then
		// run.
		run("skipB", "jump", null);
		assertEquals("acd", trail);
		assertEquals("TIMEOUT", result);

		// The interceptor returns halt before c runs, so the trail stops at ab and the run ends as
		// halt.
		run("x", "success", "halt");
		assertEquals("ab", trail);
		assertEquals("halt", result);
	}
}
