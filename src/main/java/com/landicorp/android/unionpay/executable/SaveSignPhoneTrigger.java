/*
 * A record trigger that copies the sign_phone value onto the current record when that value is not
 * null; it returns true in both cases, so it never fails.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;

public class SaveSignPhoneTrigger extends RecordTrigger{
	public SaveSignPhoneTrigger(){
	}
	@Override
	public boolean execute(DataManager dataManager) {
		if(dataManager.getValue("sign_phone")!=null){
			dataManager.getCurrentRecord().set("sign_phone", dataManager.getValue("sign_phone"));
		}
		return true;
	}
}
