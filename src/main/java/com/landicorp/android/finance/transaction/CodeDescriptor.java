/*
 * Maps codes to descriptions in a lazily created map. descript gives null before any code is set
 * or for an unknown code, and setting a code again replaces its text.
 */
package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/** 代码描述生成器 */
public class CodeDescriptor {
	
	private Map<String, String> codes;
	
	/** 增加一个代码和对应描述 */
	public void setCodeConfig(String code, String msg) {
		if(codes == null){
			codes = new HashMap<String, String>();
		}
		codes.put(code, msg);
	}
	
	/** 通过code生成描述 */
	public String descript(String code) {
		return codes == null ? null : codes.get(code);
	}
}
