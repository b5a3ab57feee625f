/*
 * Holds one record as an ordered list of name/value string pairs, plus an integer index that
 * callers can use as a tag. The list is created on the first set or add. Lookups scan it in
 * insertion order, so get and set act on the first pair with a matching name, while add appends
 * even when the name already exists.
 */
package com.landicorp.android.finance.transaction.database;

import java.util.ArrayList;
import java.util.List;

/**<p>数据库记录对象。</p>
 * */
public class DBRecord {
	/**
	 * Null until the first set or add; every reader treats null as an empty record.
	 */
	private List<Pair<String, String>> entrys;
	private int index;
	
	/**<p>回调接口。</p>
	 * @see DBRecord#foreachField(FieldHandler)
	 * */
	public interface FieldHandler {
		/**<p>处理字段。</p>
		 * @param name 字段名
		 * @param value 字段值
		 * @return 返回true中断遍历，否则继续遍历。
		 * */
		public boolean handle(String name, String value);
	}
	class Pair<K,V>{
		private K key;
		private V value;
		
		public Pair(K k, V v) {
			key = k;
			value = v;
		}
		
		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public void setValue(V value) {
			this.value = value;
		}
	}
	
	public String get( String name) {
		String ret = null;
		if (entrys == null)
			return ret;
		for (Pair<String, String> entry : entrys) {
			// Names are never null here because set and add reject them, so equals on the key is
			// safe; a null name passed in matches nothing and yields null.
			if (entry.getKey().equals(name)) {
				ret = entry.getValue();
				break;
			}
		}
		return ret;
	}

	public void set(String name, String value) {
		if (name == null)
			throw new IllegalArgumentException();
		
		if (entrys == null)
			entrys = new ArrayList<Pair<String, String>>();
		
		for (Pair<String, String> entry : entrys) {
			if (entry.getKey().equals(name)) {
				entry.setValue(value);
				return;
			}
		}
		// No existing pair has this name, so a new pair is appended at the end and keeps its
		// position for later walks.
		entrys.add( new Pair<String, String>(name, value) );
	}

	public void add(String name, String value) {
		if (name == null)
			throw new IllegalArgumentException();

		if (entrys == null)
			entrys = new ArrayList<Pair<String, String>>();
		
		entrys.add(new Pair<String, String>(name, value));
	}
	
	/**获取记录的索引
	 * @return 返回索引值
	 * */
	public int getIndex() {
		return index;
	}
	
	/**为记录指定一个索引，通常用于外部工具对数据库记录的一些标记。
	 * @param index 索引值
	 * */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**遍历记录中所有的字段
	 * @param handler 字段回调
	 * @return 如果遍历未被中断而正常结束则返回true;
	 * **/
	public boolean foreachField(FieldHandler handler) {
		if (entrys == null)
			return true;
		for (Pair<String, String> fieldEntry : entrys) {
			// A true from the handler stops the walk at once and the method reports false. For
			// example, with fields a, b and c and a handler that returns true on b, the handler is
			// never called for c.
			if ( handler.handle( fieldEntry.getKey(), fieldEntry.getValue() ) ) {
				return false;
			} else {
				continue;
			}
		}
		return true;
	}

	/**获取字段数量
	 * @return 返回字段数量
	 * */
	public int getFieldNum() {
		return entrys == null ? 0 : entrys.size();
	}
}
