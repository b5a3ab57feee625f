/*
 * Builds the 16-digit field 53 value from PIN mode, key algorithm, track encryption flag and 13
 * reserved zeros. Its inputs are context values, step parameters and persisted settings. Nothing
 * is saved when there is no PIN, no PAN and no track encryption, unless im_pan is "96".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 组装53域内容
 *
 */
public class MakeField{	
	/**是否没有密码*/
	private boolean nopin;
	/**是否没有卡号*/
	private boolean nopan = true;
	/**是否不加密磁道密文*/
	private boolean notrack;
	
	/**
	 * Example: im_pin "1", pinCardFlag "1", desType "1", encryptTrack "true", a track2 value and
	 * no overriding parameters give "2610000000000000".
	 */
	public  String makeField53(TransactionContext context)
	{
		/*银联卡6付消录或ic卡*/
		boolean needEnc = "96".equals(context.getValue("im_pan"));
		
		// 获取是否有密码的标识, "1"为有密码
		nopin = !"1".equals(context.getValue("im_pin")) || "true".equals(context.getParameter("nopin"));
		// 无密码时不带卡号
		nopan = nopin || "true".equals(context.getParameter("nopan")) || needEnc;	
		
		// 先强制不加密
		notrack = "true".equals(context.getValue("forceNoEncTrack"))
				// 磁道为空
				|| null == context.getValue("track2")
				// 磁道加密，参数文件强制不加密
				|| "true".equals(context.getParameter("notrack"))
				// 6付
				|| needEnc;		
		
		// With im_pan "96" the field is still built, but the PIN mode depends only on the PIN flag
		// and the track flag is always "0".
		if(nopin && nopan && notrack && !needEnc){
			// 不需要组装53域
			return "success";
		}
		
		// PIN加密模式: "0"无密码
		String unionpayPinVersion = nopin? "0" : (nopan? "1":(
				"1".equals(context.getPersistenceValue("pinCardFlag"))?"2":"1"));
				
		// 密钥算法: "0"单DES, "6"3DES
		String securityCode = "1".equals(context.getPersistenceValue("desType"))?"6":"0";		
		
		// 磁道信息加密标识: "0"不加密, "1"加密
		String ciphertext = notrack?"0":("true".equals(context.getPersistenceValue("encryptTrack"))?"1":"0");
		
		/*保留字段*/
		String rand = String.format("%013d", 0);
		String unionpaySecurityField = unionpayPinVersion+securityCode+ciphertext+rand;
		context.saveFieldValue(unionpaySecurityField);
		return "success";
	}
}
