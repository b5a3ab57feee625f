package com.landicorp.android.eptapi.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The terminal parameter file read through the natives of eptand_jni (stand-in): a run provisions
 * the terminal with a key=value file in the folder it names. It runs under Robolectric, like every
 * test that loads a JNI library: a library loads in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IParameterFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("eptand.paramdir");
	}

	@Test
	public void provisionedValuesAreRead() throws Exception {
		File module = dir.newFolder("D086UCUPylAND");
		FileOutputStream out = new FileOutputStream(new File(module, "parafile"));
		out.write("# host\n01000062=127.0.0.1\n01000063 = 5000\nTrans006=0\n01000002=测试商户\n".getBytes("UTF-8"));
		out.close();
		System.setProperty("eptand.paramdir", dir.getRoot().getPath());

		IParameterFile pf = new IParameterFile("D086UCUPylAND", "parafile");
		assertTrue(pf.isExists());
		assertTrue(pf.isFirstRun());
		assertFalse(pf.isFirstRun());
		assertEquals("127.0.0.1", pf.getString("01000062", "203.0.113.1"));
		assertEquals("5000", pf.getString("01000063", "0"));
		assertEquals("测试商户", pf.getString("01000002", ""));
		assertEquals("def", pf.getString("01000064", "def"));
		assertFalse(pf.getBoolean("Trans006", true));
		assertTrue(pf.getBoolean("Trans007", true));
	}

	@Test
	public void withoutFileTheDefaultsAnswer() {
		System.setProperty("eptand.paramdir", dir.getRoot().getPath());
		IParameterFile pf = new IParameterFile("D086UCUPylAND", "parafile");
		assertFalse(pf.isExists());
		assertFalse(pf.isFirstRun());
		assertEquals("12345678", pf.getString("01000005", "12345678"));
	}
}
