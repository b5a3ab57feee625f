/*
 * Parses a Description XML root, turning each code element into a pair of its name attribute and
 * its text content. Any other element gives null, which callers skip.
 */
package com.landicorp.android.finance.app;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;

import org.w3c.dom.Element;

class DescriptionParser extends BaseParser {
	public DescriptionParser(InputStream is) {
		super(is, "Description");
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		if (node.getTagName().equals("code")) {
			Pair<String, String> p = new Pair<String, String>(node.getAttribute("name"), node.getTextContent());
			return p;
		}
		return null;
	}
}
