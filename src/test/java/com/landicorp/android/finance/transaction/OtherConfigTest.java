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
import java.util.Arrays;
import java.util.List;

/**
 * The Other menu's transactions (assets config/other/) load through the framework's own loader
 * from application.xml's TransactionSet: every name its menus run, and every variant they preset
 * through transType, with its switch, reversal and record; every class, method and activity they
 * name exists in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtherConfigTest {
	@Test
	public void everyOtherMenuNameLoadsWithItsSwitchReversalAndRecord() throws Exception {
		TransactionSet set = new TransactionConfigLoader().load("application.xml",
				element(new File(CONFIG, "application.xml"), "TransactionSet"), ASSETS);
		// online money: the switch, a reversal through 自动冲正 and a record
		String[][] online = {{"快速支付", "qpbocSale"}, {"电子现金现金充值", "ecLoadCash"}, {"电子现金指定账户圈存", "ecLoad"},
				{"电子现金非指定账户圈存", "ecLoadU"}, {"电子现金现金充值撤销", "ecLoadCashVoid"}, {"分期付款消费", "fqSale"},
				{"分期付款消费撤销", "fqVoid"}, {"积分消费", "jfSale"}, {"积分消费撤销", "jfVoid"}, {"手机消费", "mbSale"},
				{"手机消费撤销", "mbVoid"}, {"手机预授权", "mbPreAuth"}, {"手机预授权撤销", "mbAuthVoid"},
				{"手机预授权完成（请求）", "mbConfirm"}, {"手机预授权完成撤销", "mbConfirmVoid"}, {"预约消费", "edjh"},
				{"预约消费撤销", "edjhVoid"}, {"订购消费", "motoSale"}, {"订购消费撤销", "motoVoid"}, {"订购预授权", "motoPreAuth"},
				{"订购预授权撤销", "motoAuthVoid"}, {"订购预授权完成（请求）", "motoConfirm"}, {"订购预授权完成撤销", "motoConfirmVoid"},
				{"磁条卡账户充值", "magLoadTrans"}};
		for (String[] t : online) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[0], t[1], tr.getAttribute("switchFlag"));
			assertEquals(t[0], "自动冲正", tr.getReversalHandler().getTarget());
			assertNotNull(t[0], tr.getRecordHandler());
		}
		// advices and the cash recharge: a record and no reversal
		String[][] advice = {{"手机退货", "mbRefund"}, {"手机预授权完成（通知）", "mbConfirmOff"}, {"分期退货", "fqRefund"},
				{"联盟积分退货", "yljfRefund"}, {"订购退货", "motoRefund"}, {"电子现金退货", "ecRefund"},
				{"订购预授权完成（通知）", "motoConfirmOff"}, {"磁条卡现金充值", "magLoadCash"}};
		for (String[] t : advice) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[0], t[1], tr.getAttribute("switchFlag"));
			assertEquals(t[0], "false", tr.getAttribute("reversalEnabled"));
			assertNotNull(t[0], tr.getRecordHandler());
		}
		// queries, card logs, verification and the recharge entries: no record
		String[][] none = {{"手机余额查询", "mbQuery"}, {"联盟积分查询", "yljfQuery"}, {"订购持卡人身份验证", "motoCardholderVerify"},
				{"磁条卡现金充值(入口)", "magLoadCash"}, {"磁条卡帐户充值(入口)", "magLoadTrans"}, {"电子现金余额查询", null},
				{"明细查询", null}, {"圈存日志", null}};
		for (String[] t : none) {
			Transaction tr = set.findTransaction(t[0]);
			assertEquals(t[0], t[1], tr.getAttribute("switchFlag"));
			assertNull(t[0], tr.getRecordHandler());
		}
		assertNotNull(set.findTransaction("快速支付").getOfflineRecordHandler());
		assertEquals("EC_LOAD_U", set.findTransaction("电子现金非指定账户圈存").getAttribute("emv"));
	}

	@Test
	public void everyNamedClassMethodActivityAndImportExists() throws Exception {
		TransactionSet set = new TransactionConfigLoader().load("application.xml",
				element(new File(CONFIG, "application.xml"), "TransactionSet"), ASSETS);
		List<File> files = Arrays.asList(new File(CONFIG, "other").listFiles());
		for (File f : files) {
			Element root = element(f, "Transaction");
			for (String tag : new String[] {"step", "result", "interceptor", "trigger"}) {
				NodeList nodes = root.getElementsByTagName(tag);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					if (e.hasAttribute("ui")) {
						assertEquals(f.getName(), android.app.Activity.class, superActivity(Class.forName(e.getAttribute("ui"))));
					}
					if (e.hasAttribute("transaction")) {
						assertNotNull(f.getName(), set.findTransaction(e.getAttribute("transaction")));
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
		// the shared transactions hand each preset variant over to its own
		for (String[] t : new String[][] {{"payment/refund.xml", "4"}, {"payment/balance.xml", "1"}, {"payment/complete_notice.xml", "1"}}) {
			NodeList steps = element(new File(CONFIG, t[0]), "Transaction").getElementsByTagName("step");
			int imports = 0;
			for (int i = 0; i < steps.getLength(); i++) {
				String name = ((Element) steps.item(i)).getAttribute("transaction");
				if (name.length() > 0) {
					assertNotNull(name, set.findTransaction(name));
					imports++;
				}
			}
			assertEquals(t[0], Integer.parseInt(t[1]), imports);
		}
	}
}
