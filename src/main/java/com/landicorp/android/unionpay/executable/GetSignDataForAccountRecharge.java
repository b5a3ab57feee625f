/*
 * Adds the selected card application's label, AID and APN, as hex strings, to the signature data
 * when the im_pan value is one of three listed codes and a PBOC transaction is present; it always
 * returns "success".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;

public class GetSignDataForAccountRecharge{

	public String getSignDataForAccountRecharge(TransactionContext context){
		context.grantParameters(this);
		// For any other im_pan value, or when no PBOC transaction is available, nothing is
		// written.
		if("05".equals(context.getValue("im_pan")) || "07".equals(context.getValue("im_pan")) || "98".equals(context.getValue("im_pan"))){
			PBOCTransaction trans = context.getPBOCTransaction();
			if(trans !=null){
				CandidateAppInfo info = trans.getCandidateAppInfo();
				context.setValue("signData.FF30", BytesUtil.bytes2HexString(info.getAppLabel()));
				context.setValue("signData.FF22", BytesUtil.bytes2HexString(info.getAID()));
				context.setValue("signData.FF31", BytesUtil.bytes2HexString(info.getAPN()));
			}
		}
		
		return "success";
	}
	
}
