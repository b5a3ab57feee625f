/*
 * Counts the signed records that are neither offline-type nor the transaction in progress, and
 * stores the count under "onlineSignDatacount", with negatives clamped to zero.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 获得在线签名数据笔数.
 */
public class GetOnlineSignDataCount {

    public String execute(TransactionContext context) {
        // In SQL a comparison with NULL is never true, so the explicit "icResult is null" keeps
        // records without icResult. AND binds tighter than OR, so the parenthesis reads as both
        // inequalities, or null. Records with a null name fail the name tests and are not counted.
        // The currentTraceNo context value excludes the current trace.
        int onlineSignDatacount = context
                .getDBManager().getDefaultTable()
                .getRecordCount("signDataStatus is null AND signData is not null AND (icResult!='TC' AND icResult!='ARQC_OFFLINE_TC' or icResult is null) AND name!='离线结算' AND name!='调整小费' AND name!='结算调整' AND trace!='"
                        + context.getValue("currentTraceNo") + "'");
        if (onlineSignDatacount < 0)
            onlineSignDatacount = 0;
        context.setValue("onlineSignDatacount",
                String.valueOf(onlineSignDatacount));
        return "success";
    }
}
