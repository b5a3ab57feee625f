/*
 * Copies bonus point totals from response fields 62 and 54 into the data manager. The fields are
 * read by fixed character offsets, and the trigger returns true even when nothing matches.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

public class SaveBonusParametersTrigger extends RecordTrigger {

	@Override
	public boolean execute(DataManager dm) {
		String data= dm.getResponseField("62");
		String data54 = dm.getResponseField("54");
		
		if(data!=null)
		{
			data = FieldTypeUtil.shrink(data);
			// More than 21 chars means at least 22: the 10-char total plus the 12-char amount at
			// offsets 10 to 21. The balance at 22 to 31 also needs 32.
			if(data.length() > 21)
			{
				// parseInt drops leading zeros, so "0000001500" is stored as "1500".
				dm.setValue("bounds",String.valueOf(Integer.parseInt(data.substring(0,10))));//总的积分
				dm.setValue("pay_amount",data.substring(10,22));//兑换交易金额
				if(data.length() >= 32)
				{
					dm.setValue("bounds_balance",data.substring(22,32));//积分余额
				}
			}
		}
		// This balance is written after field 62's, so it wins when both fields are present.
		if(data54 != null && data54.length() >= 20){
			dm.setValue("bounds_balance",data54.substring(8,20));//积分余额
		}
		
		return true;
	}
}
