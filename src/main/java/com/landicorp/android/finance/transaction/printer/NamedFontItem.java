package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * A font item whose font is one declared in a font-declare element, looked up when it prints, so
 * the declaration may follow the template. While the name is unknown, its own font counts.
 */
public class NamedFontItem extends FontItem {
	private String fontGroup;
	private String fontName;

	public void setFontGroup(String fontGroup) {
		this.fontGroup = fontGroup;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	@Override
	protected Printer.Format getFormat() {
		Printer.Format named = fontName == null ? null
				: NamedFontManager.getInstance().getFont(fontGroup, fontName);
		return named != null ? named : super.getFormat();
	}
}
