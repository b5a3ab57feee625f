/*
 * Checks an amount passed in as in.amount and, when it is valid, copies it into amount and the
 * PBOC kernel. An absent amount returns "success" with nothing changed, and a valid one returns
 * "skip". A bad format, a zero value, a value above 2000000000, or an exceeded settlement total
 * sets an error message and returns "error".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.unionpay.util.PosStatusUtil;

/**
 * 导入交易金额
 *
 */
public class ImportAmount {
	public String intercept(TransactionContext ctx){
		String param = ctx.getValue("in.amount");
		if(param == null)
		{	
			// 未传入金额
			return "success";
		}
		// Must be exactly 12 characters; "000000001000" parses to 1000.
		if (param.length() !=12){
			ctx.setValue("error","金额格式不正确!");
			return "error";
		}
			
		long amount = Long.parseLong(param);
		if(amount == 0){
			ctx.setValue("error","金额不可为零!");
			return "error";
		}
		
		if(amount>2000000000){
			ctx.setValue("error","金额过大，超过系统处理范围!");
			return "error";
			
		}
		// The attribute takes precedence over the context value.
		String settleType=ctx.getAttribute("settleType");
		if (settleType==null){
			settleType=ctx.getValue("settleType");
		}
		if (settleType!=null){
			if (PosStatusUtil.isSettleAmountExceeded(ctx.getDBManager().getDefaultTable(),param,"1".equals(settleType))){
				ctx.setValue("error","超过结算总额，请先结算!");
				return "error";
				
			}
		}
		 
		//仅当输入的金额有效时，才去更新PBOC内核中的金额
		PBOCTransaction pbocTrans = ctx.getPBOCTransaction();
		if(pbocTrans != null){
			// The 2000000000 limit keeps this cast to int exact.
			pbocTrans.setTransAmount((int)amount);
		}
		ctx.setValue("amount", param);
		
		return "skip";
	}
}
