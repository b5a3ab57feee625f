package com.landicorp.android.finance.transaction.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * The templates of one printer template file, by name.
 */
public class PrinterTemplateManager {
	private Map<String, PrinterTemplate> templates = new HashMap<String, PrinterTemplate>();

	public PrinterTemplateManager() {
	}

	/**
	 * A later template with the same name replaces the earlier one.
	 */
	public void addTemplate(PrinterTemplate template) {
		templates.put(template.getName(), template);
	}

	/**
	 * Returns null for an unknown name.
	 */
	public PrinterTemplate getTemplate(String name) {
		return templates.get(name);
	}
}
