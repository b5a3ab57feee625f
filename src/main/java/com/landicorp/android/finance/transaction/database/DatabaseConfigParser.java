/*
 * Parses a database XML configuration whose root element is Database, reading the database file
 * name and default table name from root attributes. makeConfig, overridden from BaseParser, turns
 * a child element into a config object according to its tag: table becomes DatabaseTable, view
 * becomes DatabaseView, statement becomes DatabaseStatement, and any other tag yields null.
 */
package com.landicorp.android.finance.transaction.database;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**<p>数据库配置文件解析</p>
 * */
class DatabaseConfigParser extends  BaseParser {
		
	public DatabaseConfigParser(InputStream is) {
		super(is, "Database");
	}

	/**
	 * <p>获取配置文件中对应的数据库文件名。</p>
	 * @return 返回文件名
	**/
	public String getName() {
		return this.getRootAttribute("name");
	}
	
	/**
	 * <p>获取配置文件中指定的默认表格名。</p>
	 * @return 返回表格名
	**/
	public String getDefaultName() {
		return this.getRootAttribute("defaultTable");
	}
	
	/**
	 * Returns null when the element lacks a name attribute; otherwise it fills in the name,
	 * primary key, record class and field list of a new table.
	 */
	private DatabaseTable makeTable(Element node) {
		
		DatabaseTable table = new DatabaseTable();
		String name = getAttribute(node, "name");
		if (name != null) {
			DatabaseTable.FieldConfig fieldConfig = table.createFieldConfig();
			table.setName(name);
			table.setPrimaryKey(getAttribute(node, "primaryKey"));
		
			String className = getAttribute(node, "class");
			table.setObjectRecordClass(className);
			NodeList fields = node.getElementsByTagName("field");
			for (int i = 0; i < fields.getLength(); i++) {
				String field = makeField((Element)fields.item(i));
				// A field may carry an escape attribute, which is registered with the field config
				// before the field itself is added.
				String escape = getAttribute((Element)fields.item(i), "escape");
				if (escape != null) {
					fieldConfig.addEscapeField(field, escape);
				}
				fieldConfig.addField(field);
			}
			
			// 未配置字段时，取记录类中声明的所有String字段
			if (fields.getLength() == 0 && className != null) {
				Field[] flds = null;
				try {
					// Loads the record class by name so its declared fields can be read; a missing
					// class is rethrown as a ParserException that wraps the cause.
					Class<?> clazz = Class.forName(className);
					flds = clazz.getDeclaredFields();
				} catch (ClassNotFoundException e) {
					throw new ParserException("\u6570\u636e\u5e93\u914d\u7f6e\u9519", e);
				}
				if (flds != null) {
					for (Field f : flds) {
						// Matching the generic type's string form keeps only fields declared as
						// java.lang.String. For example, a String amount is added, but an int
						// count or a List is skipped. getDeclaredFields returns only the class's
						// own fields, not inherited ones.
						if (f.getGenericType().toString().equals("class java.lang.String")) {
							table.addField(f.getName());
						}
					}
				}
			}
		} else {
			table = null;
		}
		return table;
	}
	
	private DatabaseView makeView(Element node) {
		DatabaseView view = null;
		
		// Both name and sql are required, and either one missing throws ParserException before any
		// object is built.
		if (!node.hasAttribute("name"))
			throw new ParserException("\u6570\u636e\u5e93view\u914d\u7f6e\uff0c\u7f3a\u5c11name\u5c5e\u6027!");
		
		if (!node.hasAttribute("sql"))
			throw new ParserException("\u6570\u636e\u5e93view\u914d\u7f6e\uff0c\u7f3a\u5c11sql\u5c5e\u6027!");
		
		view = new DatabaseView();
		view.setName(getAttribute(node, "name"));
		view.setCreateViewSql(getAttribute(node, "sql"));
		
		return view;
	}
	
	private DatabaseStatement makeStatement(Element node) {
		DatabaseStatement ststement = null;
		
		if (!node.hasAttribute("name"))
			throw new ParserException("\u6570\u636e\u5e93statement\u914d\u7f6e\uff0c\u7f3a\u5c11name\u5c5e\u6027!");
		
		if (!node.hasAttribute("sql"))
			throw new ParserException("\u6570\u636e\u5e93statement\u914d\u7f6e\uff0c\u7f3a\u5c11sql\u5c5e\u6027!");
		
		ststement = new DatabaseStatement();
		ststement.setName(getAttribute(node, "name"));
		ststement.setSql(getAttribute(node, "sql"));
		
		return ststement;
	}
	
	private String makeField(Element node) {
		return getAttribute(node, "name");
	}
	
	@Override
	protected Object makeConfig(Element node) throws ParserException {
		if (node.getNodeName().equals("table")) {
			return makeTable(node);
		} else if (node.getNodeName().equals("view")) {
			return makeView(node);
		} else if (node.getNodeName().equals("statement")) {
			return makeStatement(node);
		} else {
			return null;
		}
	}
}
