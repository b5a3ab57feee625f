/*
 * Parses print templates from XML and runs them against a context whose values come from a map.
 * The context's extra parameter is a printer that records text, line ends, font changes and feeds
 * as one string. The tests compare that string, covering masking, amounts, conditions, fixed-width
 * columns, code descriptions and nested fonts.
 */
package com.landicorp.android.finance.transaction.printer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Templates parsed from XML and printed into a printer that writes down what it is told.
 */
public class PrinterTemplateTest {

	/** Writes text as it comes, a line end for println, and a mark for each font and feed. */
	static class RecordingPrinter extends Printer {
		StringBuilder out = new StringBuilder();
		List<Format> formats = new ArrayList<Format>();

		@Override
		public void printText(String str) {
			out.append(str);
		}

		@Override
		public void println(String str) {
			out.append(str).append('\n');
		}

		@Override
		public void setFormat(Format f) {
			formats.add(f);
			out.append("<font>");
		}

		@Override
		public void feedLine(int line) {
			out.append("<feed ").append(line).append('>');
		}
	}

	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String> descriptions = new HashMap<String, String>();
	private final RecordingPrinter printer = new RecordingPrinter();

	private final DataManager data = (DataManager) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { DataManager.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] a) {
					// Only getValue, setValue and getCodeDescription are answered, from the two
					// maps. Any other DataManager call returns null.
					if (m.getName().equals("getValue")) return values.get(a[0]);
					if (m.getName().equals("setValue")) return values.put((String) a[0], (String) a[1]);
					if (m.getName().equals("getCodeDescription")) return descriptions.get(a[0]);
					return null;
				}
			});

	private final LogicContext context = new LogicContext() {
		public LogicIterator getList(String name) { return null; }
		public String getValue(String name) { return values.get(name); }
		public void setValue(String name, String value) { values.put(name, value); }
		public DataManager getDataManager() { return data; }
		public DatabaseManager getDBManager() { return null; }
		public Context getBaseContext() { return null; }
		// Templates print into the recording printer handed over here.
		public Object getExtraParameter() { return printer; }
	};

	/**
	 * Wraps the text in a Print root and adds each parsed template to a manager, where getTemplate
	 * finds it by name.
	 */
	private static PrinterTemplateManager load(String xml) throws Exception {
		PrinterTemplateParser parser = new PrinterTemplateParser(new ByteArrayInputStream(
				("<Print>" + xml + "</Print>").getBytes("UTF-8")));
		PrinterTemplateManager manager = new PrinterTemplateManager();
		while (!parser.isEnd()) {
			Object o = parser.nextConfig();
			if (o instanceof PrinterTemplate) manager.addTemplate((PrinterTemplate) o);
		}
		return manager;
	}

	private String print(String xml) throws Exception {
		// Output collects in printer.out across calls, so tests that print twice clear it first.
		load("<template name=\"t\">" + xml + "</template>").getTemplate("t").excute(context);
		// the template's own font comes first
		return printer.out.toString().substring("<font>".length());
	}

	@Test
	public void receiptPrintsTheRecordWithMaskedCardAndAmount() throws Exception {
		values.put("merchantName", "测试商户");
		values.put("pan", "6222021234567890123");
		values.put("amount", "000000001234");
		values.put("trace", "000012");
		String out = print("<textline value=\"$merchantName\"/>"
				+ "<text>卡号:</text><text value=\"$pan\" mask=\"xxxxxx*xxxx\"/><br/>"
				+ "<text>金额:</text><amount value=\"$amount\" len=\"10\" align=\"right\"/><br/>"
				+ "<text>流水号:</text><number value=\"$trace\"/><br/>"
				+ "<feed>3</feed>");
		// The mask keeps the first 6 and last 4 of the 19 digits and stars the other 9.
		// 000000001234 prints as 12.34, right-aligned in 10 columns with 5 spaces. 000012 loses
		// its leading zeros.
		assertEquals("测试商户\n卡号:622202*********0123\n金额:     12.34\n流水号:12\n<feed 3>", out);
	}

	@Test
	public void conditionsSkipLines() throws Exception {
		values.put("printEng", "false");
		values.put("#printer_template.current.sheetname", "商户存根");
		// imagePath is unset, so notNull drops its line. Only the sheet whose name equals the
		// current sheet name prints.
		String out = print("<notNull test=\"$imagePath\"><textline>签名</textline></notNull>"
				+ "<sheet name=\"商户存根\"><textline>商户存根</textline></sheet>"
				+ "<sheet name=\"顾客存根\"><textline>顾客存根</textline></sheet>");
		assertEquals("商户存根\n", out);

		values.put("imagePath", "/sdcard/sign.dat");
		printer.out.setLength(0);
		assertEquals("签名\n商户存根\n", print("<notNull test=\"$imagePath\"><textline>签名</textline></notNull>"
				+ "<sheet name=\"商户存根\"><textline>商户存根</textline></sheet>"));

		// eng lines follow flagEng, which later templates inherit
		PrinterTemplateManager m = load("<template name=\"a\" flagEng=\"$printEng\"><eng>SALE</eng></template>"
				+ "<template name=\"b\"><text>销售</text><eng>SALE</eng></template>");
		printer.out.setLength(0);
		// Template b sets no flagEng but takes a's $printEng, which is read each time b runs.
		// false drops SALE here, and true prints it below.
		m.getTemplate("b").excute(context);
		assertEquals("<font>销售", printer.out.toString());
		values.put("printEng", "true");
		printer.out.setLength(0);
		m.getTemplate("b").excute(context);
		assertEquals("<font>销售SALE", printer.out.toString());
	}

	@Test
	public void fixedLengthCountsColumnsPadsAndCuts() throws Exception {
		descriptions.put("00", "承兑");
		values.put("code", "00");
		values.put("other", "99");
		String out = print("<text value=\"消费\" len=\"8\" padding=\".\"/><text>|</text>"
				+ "<text value=\"ab\" len=\"6\" align=\"center\"/><text>|</text>"
				+ "<text value=\"abcdefgh\" len=\"4\"/><text>|</text>"
				+ "<desc value=\"$code\" default=\"未知\"/><text>|</text><desc value=\"$other\" default=\"未知\"/>");
		// 消费 is two characters but four columns, so four dots fill it to 8. ab is centred in 6
		// with two spaces each side, and abcdefgh is cut to 4. 99 has no description, so the
		// default shows.
		assertEquals("消费....|  ab  |abcd|承兑|未知", out);
	}

	@Test
	public void fontsNestAndNamedFontsResolveWhenPrinting() throws Exception {
		PrinterTemplateManager m = load("<template name=\"t\" fontName=\"big\" fontGroup=\"g\">"
				+ "<font ascScale=\"1x1\"><text>a</text></font><text>b</text></template>"
				+ "<font-declare group=\"g\"><font name=\"big\"><asc dot=\"24x12\" scale=\"2x2\"/></font></font-declare>");
		m.getTemplate("t").excute(context);
		// There are three font changes: the template's font, the inner font, and the template's
		// font again after the inner one closes, as the third format's 2x2 scale shows.
		assertEquals("<font><font>a<font>b", printer.out.toString());
		List<Printer.Format> f = printer.formats;
		// The named font big, from group g declared after the template, sets dot size 24x12 and
		// scale 2x2.
		assertEquals(Printer.Format.ASC_SC2x2, f.get(0).getAscScale());
		// the inner font keeps the outer dot size and changes only the scale
		assertEquals(Printer.Format.ASC_DOT24x12, f.get(1).getAscSize());
		assertEquals(Printer.Format.ASC_SC1x1, f.get(1).getAscScale());
		assertEquals(Printer.Format.ASC_SC2x2, f.get(2).getAscScale());
	}

	@Test
	public void complexTextFormatsItsChildrenAsOneText() throws Exception {
		values.put("date", "0315");
		// The children join as 0315, a space and 1530, nine characters, then pad to 14 with five
		// spaces at the end.
		values.put("time", "101530");
		// "{2,}" takes the value from index 2 to its end
		assertEquals("0315 1530     ", print("<complex-text len=\"14\"><text value=\"$date\"/><text> </text>"
				+ "<text value=\"$time{2,}\"/></complex-text>"));
	}
}
