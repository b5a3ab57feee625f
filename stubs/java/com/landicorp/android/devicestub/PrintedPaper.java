package com.landicorp.android.devicestub;

import android.os.Parcel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the terminal's printer mechanism: reads the print command stream of request 0x101
 * (an int mode, then commands each made of an int opcode and its arguments) and keeps what comes
 * out as text lines, in order, for a run to read. Text is GBK; an image or bar code comes out as
 * one line "[image WxH]" or "[barcode TEXT]"; a line feed gives an empty line; format, gray and
 * spacing commands change nothing in the text. Part of the terminal device stand-in.
 */
class PrintedPaper {
	private final List<String> lines = new ArrayList<String>();
	private final StringBuilder current = new StringBuilder();
	private int jobs;

	/** Renders one stream; returns false on an opcode the printer doesn't know. */
	synchronized boolean print(Parcel data) {
		data.readInt(); // mode: virtual or real, both print here
		boolean ok = true;
		while (ok && data.dataAvail() > 0) {
			ok = command(data.readInt(), data);
		}
		endLine(false);
		jobs++;
		return ok;
	}

	private boolean command(int op, Parcel d) {
		switch (op) {
		case 0x01: // setFormat
			d.createByteArray();
			return true;
		case 0x02: // printText
			text(d.createByteArray());
			return true;
		case 0x03: // println
			text(d.createByteArray());
			endLine(true);
			return true;
		case 0x04: { // println with an offset in characters
			int offset = d.readInt();
			for (int i = 0; i < offset; i++) {
				current.append(' ');
			}
			text(d.createByteArray());
			endLine(true);
			return true;
		}
		case 0x05: // printMixText
			d.createByteArray();
			text(d.createByteArray());
			return true;
		case 0x06: // printBarCode: width, height, column, line offset, text
			d.readInt();
			d.readInt();
			d.readInt();
			d.readInt();
			whole("[barcode " + gbk(d.createByteArray()) + "]");
			return true;
		case 0x07: { // printImage: x offset, width, height, bitmap
			d.readInt();
			int w = d.readInt();
			int h = d.readInt();
			d.createByteArray();
			whole("[image " + w + "x" + h + "]");
			return true;
		}
		case 0x08: { // feed: unit (0 dots, 1 lines), forward, amount
			int unit = d.readByte();
			int forward = d.readByte();
			int amount = d.readInt();
			endLine(false);
			if (unit == 1 && forward == 1) {
				for (int i = 0; i < amount; i++) {
					lines.add("");
				}
			}
			return true;
		}
		case 0x09: // setGray
		case 0x11: // setAutoTrunc
		case 0x15: // setScaleMode
		case 0x16: // text line adjustment
			d.readByte();
			return true;
		case 0x10: // setPageSpace
		case 0x12: // lines allowed for lack of paper
		case 0x17: // feed to the black mark
			d.readInt();
			endLine(false);
			return true;
		case 0x13: { // printMid: text, alignment
			String s = gbk(d.createByteArray());
			d.readInt();
			whole(s);
			return true;
		}
		case 0x14: { // printBarCode aligned: alignment, text, width, height
			d.readInt();
			String s = gbk(d.createByteArray());
			d.readInt();
			d.readInt();
			whole("[barcode " + s + "]");
			return true;
		}
		default:
			return false;
		}
	}

	private void text(byte[] gbk) {
		String s = gbk(gbk).replace("\007", "").replace("\010", "");
		int nl;
		while ((nl = s.indexOf('\n')) >= 0) {
			current.append(s, 0, nl);
			endLine(true);
			s = s.substring(nl + 1);
		}
		current.append(s);
	}

	private void whole(String s) {
		endLine(false);
		current.append(s);
		endLine(true);
	}

	/** Ends the current line; an empty one counts only when the command asked for a new line. */
	private void endLine(boolean always) {
		if (always || current.length() > 0) {
			lines.add(current.toString());
			current.setLength(0);
		}
	}

	private static String gbk(byte[] b) {
		if (b == null) {
			return "";
		}
		try {
			return new String(b, "GBK");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	synchronized List<String> lines() {
		return Collections.unmodifiableList(new ArrayList<String>(lines));
	}

	synchronized int jobs() {
		return jobs;
	}

	synchronized void clear() {
		lines.clear();
		current.setLength(0);
		jobs = 0;
	}
}
