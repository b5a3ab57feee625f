package com.landicorp.android.finance.transaction.xmlparser.logic;

import com.landicorp.android.finance.transaction.exception.ParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a logic tree from an element. The caller's parser makes the item for each tag; when the
 * item holds children, the element's child elements are parsed the same way and added to it.
 * Its own tag: &lt;foreach sql="..."&gt; repeats its children for each row of the query.
 */
public class LogicParser {

	public interface UnsupportItemParser {
		public LogicItem parse(Element element) throws ParserException;
	}

	/**
	 * Null when the tag gives no item; the element is then dropped.
	 */
	public LogicItem parse(Element element, UnsupportItemParser fallback) throws ParserException {
		LogicItem item = "foreach".equals(element.getTagName()) ? new ForEachItem(element.getAttribute("sql"))
				: fallback.parse(element);
		if (item instanceof LogicItemGroup) {
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				LogicItem child = parse((Element) n, fallback);
				if (child != null) {
					((LogicItemGroup) item).addChild(child);
				}
			}
		}
		return item;
	}
}
