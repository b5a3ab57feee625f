/*
 * Handles a partial approval by comparing the requested amount in request field 4 with the
 * approved amount in response field 4. It prepares the confirm and notice texts. The unpaid
 * difference is stored in the context and in the remark of the newest record of the default table.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

/**
 * 	名称：MakePartAcceptInfo
 * 描述：组装承兑信息类
 *
 */
public class MakePartAcceptInfo {
	
	public  String execute(TransactionContext context)
	{
		String totalAmountStr = context.getField("4");
		String partAmountStr = context.getResponseField("4");
		String partAcceptConfirmInfo,partAcceptInfo;
		partAcceptConfirmInfo = "金额: "+FieldTypeUtil.getDigitAmount(partAmountStr) + "\n交易成功, 但为部分承兑"+"\n是否接受部分承兑?";
		
		// Both fields must be digit strings in minor units; e.g. 000000010000 requested and
		// 000000006000 approved leave 4000, and 4000/100d passes "40.0" to makeFieldAmount.
		long unPayAmountLong = Long.parseLong(totalAmountStr)-Long.parseLong(partAmountStr);
		partAcceptInfo = "交易成功, 但为部分承兑\n未付金额\n"+FieldTypeUtil.getDigitAmount(unPayAmountLong+"")+"\n请另行收取";
		
		context.setValue("partAcceptConfirmInfo", partAcceptConfirmInfo);
		context.setValue("partAcceptInfo", partAcceptInfo);
		context.setValue("unPayAmount", FieldTypeUtil.makeFieldAmount(String.valueOf(unPayAmountLong/100d))); 
		
		DatabaseTable db = context.getDBManager().getDefaultTable();//新建的交易流水
		DBRecord re = db.getLastRecord();
		re.set("remark", context.getValue("unPayAmount"));
		// A failed update returns error although the sale itself was approved; on success the
		// current record is reloaded from the table.
		if (!db.modifyRecord(re)) {
			context.setValue("error", "交易成功\n未付金额数据保存失败");
			return "error";
		}
		context.setCurrentRecord(db.getLastRecord());
		
		return "success";
	}
}
