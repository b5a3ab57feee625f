package com.landicorp.android.finance.transaction.xmlparser;

import com.landicorp.android.finance.transaction.exception.ParserException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML document and hands each element child of the root, in document order, to
 * makeConfig. Text and comments between them are skipped. Attribute reads give null, not "", for
 * an attribute that is absent.
 */
public abstract class BaseParser {
	private Element root;
	private List<Element> children = new ArrayList<Element>();
	private int cursor;

	/**
	 * Parses the stream; a null stream, a broken document or another root tag throws ParserException.
	 */
	public BaseParser(InputStream is, String rootTag) {
		if (is == null) {
			throw new ParserException("无法读取配置文件: " + rootTag);
		}
		Element e;
		try {
			e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (Exception ex) {
			throw new ParserException("配置文件格式错误: " + rootTag, ex);
		}
		if (rootTag != null && !rootTag.equals(e.getTagName())) {
			throw new ParserException("根标签应为" + rootTag + ", 实际为" + e.getTagName());
		}
		init(e);
	}

	public BaseParser(Element root) {
		init(root);
	}

	private void init(Element root) {
		this.root = root;
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) list.item(i));
			}
		}
	}

	protected abstract Object makeConfig(Element node) throws ParserException;

	public boolean isEnd() {
		return cursor >= children.size();
	}

	/**
	 * The cursor moves on before makeConfig runs, so a ParserException does not stop the walk.
	 */
	public Object nextConfig() {
		return makeConfig(children.get(cursor++));
	}

	public Map<String, String> getAttributes() {
		Map<String, String> result = new HashMap<String, String>();
		NamedNodeMap attrs = root.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			result.put(a.getName(), a.getValue());
		}
		return result;
	}

	protected String getRootAttribute(String name) {
		return getAttribute(root, name);
	}

	protected String getAttribute(Element node, String name) {
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}

	/**
	 * An attribute that is absent or not a number throws ParserException.
	 */
	protected int getIntegerAttribute(Element node, String name) {
		String v = getAttribute(node, name);
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			throw new ParserException(node.getTagName() + "标签的" + name + "属性应为数字: " + v);
		}
	}
}
