/*
 * Turns a field key into a value getter: '$' keys read the transaction context, optionally trimmed
 * by a "{start,end}" suffix, and all other keys, null included, read the data manager.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

public class LogicValueGetterCreator {
	
	/**根据字段去读取方式返回合适的函数值获取方法
	 * @param key	字段名
	 * @return	值的读取方式	
	 */
	public static LogicValueGetter create(String key) {
		LogicValueGetter getter;
		if(key != null && !key.isEmpty() && key.charAt(0) == '$') {
			StringBuilder sb = new StringBuilder(key);
			
			// Runs first because it strips the "{...}" suffix from sb, so "$amt{2,5}" reads
			// context field "amt".
			SubStringGetter subStringGetter = createSubGetter(sb);
			getter = subStringGetter;
			
			//创建 ContextValue获取方法
			LogicValueGetter getterTmp = new LogicContextValueGetter(sb.substring(1));
			if(getter != null) {
				subStringGetter.setValue(getterTmp);
			} else {
				getter = getterTmp;
			}
		} else {
			getter = new LogicDataManagerValueGetter(key);
		}
		return getter;
	}
	
	/**创建SubStringGetter方法
	 * @param sb	交易上下文字段，该值可能被更改
	 * @return	返回此字段的定位值
	 */
	private static SubStringGetter createSubGetter(StringBuilder sb) {
		SubStringGetter subGetter = null;
		
		boolean hasSubEnd = true;	//$var{}字段结束
		if (sb.charAt(sb.length() - 1) != '}')
			hasSubEnd = false;

		int subStart = hasSubEnd ? sb.indexOf("{") : -1;
		if (subStart >= 0) {
			//找到substring坐标及长度
			String substring = sb.substring(subStart + 1, sb.length() - 1);
			// sb is cut before parsing, so a malformed suffix like "{3}" is still dropped and a
			// plain context getter results.
			sb.setLength(subStart);
			
			String[] subStrings = substring.split(",", -1);
			try {
				int start = subStrings[0].isEmpty() ? 0:Integer.parseInt(subStrings[0]);
				int len = subStrings[1].isEmpty() ? -1:Integer.parseInt(subStrings[1]);
				// The end index becomes a length: "{2,5}" gives start 2, length 3, while an empty
				// end like "{2,}" keeps -1.
				len = len < 0 ? len:len -start;
				subGetter = new SubStringGetter(start, len);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			}
		}
		return subGetter;
	}
}
