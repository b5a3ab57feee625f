package com.landicorp.android.finance.transaction;

import static com.landicorp.android.finance.transaction.ConfigAssets.ASSETS;
import static com.landicorp.android.finance.transaction.ConfigAssets.CONFIG;
import static com.landicorp.android.finance.transaction.ConfigAssets.element;
import static com.landicorp.android.finance.transaction.ConfigAssets.superActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

/**
 * The card payment transactions (assets config/payment/) load through the framework's own loader
 * from application.xml's TransactionSet, with the switch, reversal and record each needs, and every
 * class, method and activity they name exists in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentConfigTest {
	@Test
	public void everyPaymentLoadsWithItsSwitchReversalAndRecord() throws Exception {
		TransactionSet set = new TransactionConfigLoader().load("application.xml",
				element(new File(CONFIG, "application.xml"), "TransactionSet"), ASSETS);
		String[][] online = {{"消费", "sale"}, {"消费撤销", "cancel"}, {"预授权", "preAuth"},
				{"预授权撤销", "authVoid"}, {"预授权完成（请求）", "confirm"}, {"预授权完成撤销", "confirmVoid"}};
		for (String[] t : online) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[1], tr.getAttribute("switchFlag"));
			assertEquals("自动冲正", tr.getReversalHandler().getTarget());
			assertNotNull(t[0], tr.getRecordHandler());
		}
		String[][] advice = {{"退货", "refund"}, {"预授权完成（通知）", "offConfirm"}};
		for (String[] t : advice) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[1], tr.getAttribute("switchFlag"));
			assertEquals("false", tr.getAttribute("reversalEnabled"));
			assertNotNull(t[0], tr.getRecordHandler());
		}
		Transaction balance = set.findTransaction("余额查询");
		assertEquals("query", balance.getAttribute("switchFlag"));
		assertNull(balance.getRecordHandler());
		for (String[] t : new String[][] {{"离线结算", "offlinePur"}, {"结算调整", "adjust"}}) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[1], tr.getAttribute("switchFlag"));
			assertNotNull(t[0], tr.getOfflineRecordHandler());
			assertNull(t[0], tr.getRecordHandler());
		}
		assertEquals("com.landicorp.android.unionpay.transaction.CommonTransactionController",
				set.findTransaction("消费").getAttribute("controller"));
	}

	@Test
	public void everyNamedClassMethodAndActivityExists() throws Exception {
		for (File f : new File(CONFIG, "payment").listFiles()) {
			Element root = element(f, "Transaction");
			for (String tag : new String[] {"step", "result", "interceptor", "trigger"}) {
				NodeList nodes = root.getElementsByTagName(tag);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					if (e.hasAttribute("ui")) {
						assertEquals(f.getName(), android.app.Activity.class,
								superActivity(Class.forName(e.getAttribute("ui"))));
					}
					if (e.hasAttribute("class")) {
						Class<?> c = Class.forName(e.getAttribute("class"));
						String method = tag.equals("interceptor") ? "intercept" : e.hasAttribute("method") ? e.getAttribute("method") : "execute";
						if (!tag.equals("trigger")) {
							c.getMethod(method, TransactionContext.class);
						} else {
							assertEquals(RecordTrigger.class, c.getSuperclass());
						}
					}
				}
			}
		}
	}
}
