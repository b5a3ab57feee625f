/*
 * Copies installment terms from response field 62, once shrunk, into the data manager at fixed
 * offsets. The payWay value chooses where the first fee is read. Each later field is taken only
 * when the data is long enough, and the trigger always returns true.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

public class SaveInstallmentFeeTrigger extends RecordTrigger {

	@Override
	public boolean execute(DataManager dm) {
		String data= dm.getResponseField("62");
		
		if(data!=null)
		{
			data = FieldTypeUtil.shrink(data);
			// More than 26 chars covers every offset up to 26. Each later field checks its own
			// end.
			if(data.length() > 26)
			{
				dm.setValue("installment_firstPay",data.substring(0,12));//首期总额
				dm.setValue("installment_currency",data.substring(12,15));//货币代码
				// payWay must already be an integer string in the data manager, or parseInt
				// throws.
				int payWay = Integer.parseInt(dm.getValue("payWay"));
				// With payWay 0 the first fee is read at 15 to 26. Any other value reads it at 40
				// to 51, and only when at least 52 chars exist.
				if(payWay==0){
					dm.setValue("installment_firstFee",data.substring(15,27));//首期手续费
				}
				else if(data.length() >= 52)
				{
					dm.setValue("installment_firstFee",data.substring(40,52));//首期手续费
				}
				if(data.length() >= 39)
				{
					dm.setValue("installment_bounds",data.substring(27,39));
				}
				if(data.length() >= 40)
				{
					dm.setValue("installment_payWay",data.substring(39,40));//支付方式
				}
				if(data.length() >= 64)
				{
					dm.setValue("installment_eachFee",data.substring(52,64));//每期手续费
				}
				
			}
		}
		return true;
	}
}
