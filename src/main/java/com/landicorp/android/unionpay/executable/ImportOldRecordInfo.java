/*
 * Copies the original record's card number, expiry date and card sequence number into the current
 * transaction, and can load the original amount into the PBOC kernel.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 从原交易记录导入主账号、有效期、卡序列号
 */
public class ImportOldRecordInfo {
	public String execute(TransactionContext ctx){
		// These two values are set every time, even when no old-record values exist.
		ctx.setValue("im_pan", "01");
		ctx.setValue("icCondition", "0");

		this.importInfo(ctx, "oldRecord.pan", "pan");
		this.importInfo(ctx, "oldRecord.expiredDate", "expiredDate");
		this.importInfo(ctx, "oldRecord.cardSn", "cardSn");
		return "success";
	}
	
	private void importInfo(TransactionContext ctx,String fieldInParam,String fieldOut){
		String v = ctx.getValue(fieldInParam);
		// An absent source value leaves any existing target value unchanged.
		if(v != null){
			ctx.setValue(fieldOut, v);
		}
	}

	/**
	 * 将原交易金额设置到PBOC内核
	 */
	public String importPBOCAmount(TransactionContext ctx){
		String amount= ctx.getValue("oldRecord.amount");
		// Requires oldRecord.amount and a PBOC transaction to be present; the long value is
		// narrowed to int.
		ctx.getPBOCTransaction().setTransAmount((int)Long.parseLong(amount));
		return "success";
	}

}
