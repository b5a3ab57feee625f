/*
 * Flow steps for offline-transaction limits. execute compares the "current" and "max" parameters
 * only when the context value checkMax is "true", and returns "success" while current is below
 * max. checkOfflineDataCount counts pending offline records and unsent signature records in the
 * default table. When persisted thresholds are reached, it sets needUpLoadAllOfflineData, and it
 * returns "success" in every case.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckMaxOfflineCount
{
    private String current;
    private String max;
    
    public String execute(final TransactionContext context) {
        String needUpload;
        if ("true".equals(context.getValue("checkMax"))) {
            this.current = context.getParameter("current");
            this.max = context.getParameter("max");
            // Missing values count as 0, so when both are absent the check is 0 <= 0 and the
            // result is "fail". With max 10, current 9 gives "success" and current 10 gives
            // "fail".
            if (this.current == null || this.current.isEmpty()) {
                this.current = "0";
            }
            if (this.max == null || this.max.isEmpty()) {
                this.max = "0";
            }
            if (Integer.parseInt(this.max) <= Integer.parseInt(this.current)) {
                needUpload = "fail";
            }
            else {
                needUpload = "success";
            }
        }
        else {
            needUpload = "fail";
        }
        return needUpload;
    }
    
    public String checkOfflineDataCount(final TransactionContext context) {
    	// When signature data is not supported, both counts are skipped and no flag is set.
    	if("true".equals(context.getPersistenceValue("isSupportSignData"))){
    		int upOffLineCount = 0;
    		// Counts records not yet uploaded whose send value is at most the persisted
    		// upOfflineCount. A record qualifies if it has an offline or TC IC result, or is one
    		// of the three named offline-type transactions.
    		upOffLineCount = context.getDBManager().getDefaultTable().getRecordCount("(send-0<="+context.getPersistenceValue("upOfflineCount") + ") and uploadStatus is null and ((icResult like '%OFFLINE_TC' or icResult ='TC') or name='离线结算' or name='调整小费' or name='结算调整')");
    		if(upOffLineCount<0){
    			upOffLineCount = 0;
    		}
    		int offlineSignDatacount = 0;
    		offlineSignDatacount = context.getDBManager().getDefaultTable().getRecordCount("signDataStatus is null AND signData is not null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC' or name='离线结算' or name='调整小费' or name='结算调整')");
    		// For example, with offAutoUploadNums 8, three signature records plus five offline
    		// records set the flag. This method only sets the flag and never clears it.
    		if (offlineSignDatacount >= Integer.parseInt(context.getPersistenceValue("maxOfflineSignNums")) || (offlineSignDatacount + upOffLineCount) >= Integer.parseInt(context.getPersistenceValue("offAutoUploadNums"))) {
    			context.setValue("needUpLoadAllOfflineData", "true");
    		}
    	}
        return "success";
    }
}
