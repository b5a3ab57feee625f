/*
 * Counts the default-table records whose signature data exists but has no signDataStatus yet,
 * among offline-type transactions, and stores the count under "offlineSignDataCount", with
 * negatives clamped to zero.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 获得离线签名数据笔数.
 */
public class GetOfflineSignDataCount {

    public String execute(TransactionContext context) {
        // Offline-type here means icResult exactly "TC" or "ARQC_OFFLINE_TC", or one of the same
        // three names used in GetOfflineCount.
        int offlineSignDatacount = context
                .getDBManager().getDefaultTable()
                .getRecordCount("signDataStatus is null AND signData is not null AND (icResult='TC' or icResult='ARQC_OFFLINE_TC' or name='离线结算' or name='调整小费' or name='结算调整')");
        if (offlineSignDatacount < 0)
            offlineSignDatacount = 0;
        context.setValue("offlineSignDataCount",
                String.valueOf(offlineSignDatacount));
        return "success";
    }
}
