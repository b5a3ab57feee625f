package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

import java.util.LinkedList;

/**
 * Prints its children in its font. The parts it leaves unset are those of the enclosing font.
 * The fonts in use form a stack for the print run: the template resets it, each font item
 * pushes its font and sends it, and restores the enclosing one when its children are done.
 * Spellings: ascDot 5x7|7x7|16x8|24x12|24x8|32x12; ascScale and hzScale 1x1|2x1|1x2|2x2|1x3|2x3|
 * 3x1|3x2|3x3, and ascScale also 2x1SP; hzDot 16x16|24x24|24x16|32x24; ySpace a number of dots.
 */
public class FontItem extends PrinterLogicItemGroup {
	private static final LinkedList<Printer.Format> fontStack = new LinkedList<Printer.Format>();

	private Printer.Format format;

	public FontItem() {
	}

	private Printer.Format ownFormat() {
		if (format == null) {
			format = new Printer.Format();
		}
		return format;
	}

	public void setAscDotFormat(String value) {
		if (value != null) setAscDotFormat(ownFormat(), value);
	}

	public void setAscScaleFormat(String value) {
		if (value != null) setAscScaleFormat(ownFormat(), value);
	}

	public void setHzDotFormat(String value) {
		if (value != null) setHzDotFormat(ownFormat(), value);
	}

	public void setHzScaleFormat(String value) {
		if (value != null) setHzScaleFormat(ownFormat(), value);
	}

	public void setYSpace(String value) {
		if (value == null) return;
		try {
			ownFormat().setYSpace(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			throw new ParserException("ySpace: " + value);
		}
	}

	public static void setAscDotFormat(Printer.Format format, String value) {
		if (value != null) format.setAscSize(Printer.Format.AscSize.valueOf(enumName("DOT", value, Printer.Format.AscSize.values())));
	}

	public static void setAscScaleFormat(Printer.Format format, String value) {
		if (value != null) format.setAscScale(Printer.Format.AscScale.valueOf(enumName("SC", value, Printer.Format.AscScale.values())));
	}

	public static void setHzDotFormat(Printer.Format format, String value) {
		if (value != null) format.setHzSize(Printer.Format.HzSize.valueOf(enumName("DOT", value, Printer.Format.HzSize.values())));
	}

	public static void setHzScaleFormat(Printer.Format format, String value) {
		if (value != null) format.setHzScale(Printer.Format.HzScale.valueOf(enumName("SC", value, Printer.Format.HzScale.values())));
	}

	private static String enumName(String prefix, String value, Enum<?>[] values) {
		String name = prefix + value.trim();
		for (Enum<?> e : values) {
			if (e.name().equals(name)) return name;
		}
		throw new ParserException("unknown font value: " + value);
	}

	public boolean hasFormat() {
		return getFormat() != null;
	}

	public void setFormat(Printer.Format format) {
		this.format = format;
	}

	protected Printer.Format getFormat() {
		return format;
	}

	public void resetStack() {
		fontStack.clear();
	}

	/**
	 * Sends the font in use again, after a flush has started a new printer cache.
	 */
	public void refreshFormat(Printer printer) throws Exception {
		if (!fontStack.isEmpty()) {
			printer.setFormat(fontStack.peek());
		}
	}

	@Override
	protected void doPrint(Printer printer, LogicContext context) throws Exception {
		Printer.Format own = getFormat();
		if (own == null) {
			super.doPrint(printer, context);
			return;
		}
		Printer.Format f = merge(fontStack.peek(), own);
		fontStack.push(f);
		printer.setFormat(f);
		try {
			super.doPrint(printer, context);
		} finally {
			fontStack.pop();
			if (!fontStack.isEmpty()) {
				printer.setFormat(fontStack.peek());
			}
		}
	}

	private static Printer.Format merge(Printer.Format outer, Printer.Format own) {
		Printer.Format f = new Printer.Format();
		if (outer != null) {
			f.setAscSize(outer.getAscSize());
			f.setAscScale(outer.getAscScale());
			f.setHzSize(outer.getHzSize());
			f.setHzScale(outer.getHzScale());
			f.setXSpace(outer.getXSpace());
			f.setYSpace(outer.getYSpace());
			f.setPicScale(outer.getPicScale());
		}
		if (own.getAscSize() != null) f.setAscSize(own.getAscSize());
		if (own.getAscScale() != null) f.setAscScale(own.getAscScale());
		if (own.getHzSize() != null) f.setHzSize(own.getHzSize());
		if (own.getHzScale() != null) f.setHzScale(own.getHzScale());
		if (own.getXSpace() != -1) f.setXSpace(own.getXSpace());
		if (own.getYSpace() != -1) f.setYSpace(own.getYSpace());
		if (own.getPicScale() != null) f.setPicScale(own.getPicScale());
		return f;
	}
}
