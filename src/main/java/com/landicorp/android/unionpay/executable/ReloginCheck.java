/*
 * Decides whether a relogin step runs. The result is "skip" unless a persisted download retry
 * counter exists, is nonzero, and needRelogin is exactly "true". In that case it marks loginState
 * as NO_LOGON and returns "success".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class ReloginCheck {
	public String intercept(TransactionContext context){
		Log.d("ReloginCheck", "------------------------------------------start --------------------- ");
		String result = "";
		String str = context.getPersistenceValue("downloadRetryTimes");
		if(str == null){
			result = "skip";
		}else{
			int times = Integer.parseInt(str);
			if(times==0){
				Log.d("ReloginCheck", "------------------------------------------skip --------------------- ");
				result = "skip";
			}else{
				// Only the exact string "true" triggers relogin; a missing flag or any other value
				// skips.
				if("true".equals(context.getPersistenceValue("needRelogin"))){
					context.setPersistenceValue("loginState", "NO_LOGON") ;
					result = "success"; 
				}else{
					result = "skip";
				}
			}
		}
		return result;
	}
}
