/*
 * Joins the granted CV, SF, TX and NM values into one tagged string stored under motoInfo, and
 * stores nothing when all four are blank.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.io.UnsupportedEncodingException;

/**
 * 组装MOTO信息
 *
 */
public class MakeMotoInfo {
	/**安全码*/
	private String cv = "";
	/**街道地址*/
	private String sf = "";
	/**邮编号*/
	private String tx = "";
	/**持卡人姓名*/
	private String nm = "";
	/**输出域*/
	private String output = "motoInfo";
	
	public String execute(TransactionContext context){
		context.grantParameters(this);
		
		// String.valueOf keeps a null cv from throwing here, and whitespace-only input counts as
		// blank.
		if(!(new StringBuilder(String.valueOf(cv)).append(sf).append(tx).append(nm).toString().trim().isEmpty())){
			StringBuilder info = new StringBuilder();
			
			info.append(makeInfo("CV", cv));
			info.append(makeInfo("SF", sf));
			info.append(makeInfo("TX", tx));
			info.append(makeInfo("NM", nm));
			context.setValue(output, info.toString());
		}
		
		return "success";
	}
	
	/**
	 * Builds tag + three-digit GBK byte length + value, e.g. NM with "AB" gives "NM002AB"; an
	 * empty value yields an empty string.
	 */
	private String makeInfo(String par,String context){
		String result = null;
		try {
			result = context.length()>0?par + String.format("%03d", context.getBytes("GBK").length) + context:"";
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
}
