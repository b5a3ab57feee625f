/*
 * Checks padding to a fixed length for left, right and center alignment, and that longer input
 * comes back whole.
 */
package com.landicorp.android.unionpay.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringPaddingFormatTest {

	private static StringPaddingFormat format(int length, char padding, String align) {
		StringPaddingFormat f = new StringPaddingFormat();
		f.setLength(length);
		f.setPadding(padding);
		f.setAlign(align);
		return f;
	}

	@Test
	public void padsToTheLengthOnTheSideTheAlignmentGives() {
		assertEquals("12  ", format(4, ' ', "left").format("12"));
		// Right alignment puts the two missing '0' characters in front: 4 minus 2.
		assertEquals("0012", format(4, '0', "right").format("12"));
		// an odd shortfall puts the extra character behind
		assertEquals("  ab   ", format(7, ' ', "center").format("ab"));
		// longer strings stay as they are
		assertEquals("123456", format(4, '0', "right").format("123456"));
	}
}
