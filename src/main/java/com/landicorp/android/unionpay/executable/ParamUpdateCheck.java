/*
 * Keeps a download retry counter in persistent storage. discountRetryTimes counts it down by one
 * and deletes it when it hits zero. clearRetryTimes deletes the counter together with the pending
 * update and relogin flags, but only when a counter exists. Both methods return "success" in every
 * case.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

public class ParamUpdateCheck {
	
	public String discountRetryTimes(TransactionContext context){
		String str = context.getPersistenceValue("downloadRetryTimes");
		if(str == null){
		}else{
			// The stored counter must be a decimal string, or parseInt throws.
			int retryTimes = Integer.parseInt(str);
			retryTimes--;
			// A counter of 1 is removed rather than stored as "0", so later reads get null; a
			// counter of "3" is stored back as "2".
			if(retryTimes==0){
				context.removePersistenceValue("downloadRetryTimes");
			}else{
				context.setPersistenceValue("downloadRetryTimes", retryTimes + "");
			}
			context.syncPersistenceValues();
		}
		return "success";
	}
	public String clearRetryTimes(TransactionContext context){
		String str = context.getPersistenceValue("downloadRetryTimes");
		if(str == null){
			
		}else{
			// These flags are cleared only when a retry counter is present; with no counter
			// nothing changes and "success" is still returned.
			context.removePersistenceValue("needUpdateAllParam");
			context.removePersistenceValue("isMagParamHasNewUpdate");
			context.removePersistenceValue("needUploadStatus");
			context.removePersistenceValue("needRelogin");
			context.removePersistenceValue("needUpdateICParam");
			context.removePersistenceValue("needUpdateCardBin");
			context.removePersistenceValue("needUpdatePublicKey");
			context.removePersistenceValue("downloadRetryTimes");
			context.syncPersistenceValues();
		}
		return "success";
	}
}
