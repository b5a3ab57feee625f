package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts that font-declare elements declare, by group and name. A null group is a group of
 * its own.
 */
public class NamedFontManager {
	private static final NamedFontManager instance = new NamedFontManager();

	private Map<String, Map<String, Printer.Format>> groups = new HashMap<String, Map<String, Printer.Format>>();

	private NamedFontManager() {
	}

	public static NamedFontManager getInstance() {
		return instance;
	}

	public synchronized void addFont(String group, String name, Printer.Format format) {
		Map<String, Printer.Format> fonts = groups.get(group);
		if (fonts == null) {
			groups.put(group, fonts = new HashMap<String, Printer.Format>());
		}
		fonts.put(name, format);
	}

	public synchronized Printer.Format getFont(String group, String name) {
		Map<String, Printer.Format> fonts = groups.get(group);
		return fonts == null ? null : fonts.get(name);
	}
}
