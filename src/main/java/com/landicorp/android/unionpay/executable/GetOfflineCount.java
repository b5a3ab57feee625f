/*
 * Counts the default-table records still awaiting offline upload and stores the count as text
 * under "offlineCount", clamping a negative result to zero.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 获取离线结算笔数.
 */
public class GetOfflineCount {

    public String execute(TransactionContext context) {
        // The arithmetic "send-0" compares send as a number with the persisted upOfflineCount,
        // which is joined directly into the filter. A record also needs a null uploadStatus and
        // either an offline-type icResult or one of three names.
        int offlineCount = context.getDBManager().getDefaultTable().getRecordCount(
                "(send-0<="
                        + context.getPersistenceValue("upOfflineCount")
                        + ") and uploadStatus is null and ((icResult like '%OFFLINE_TC' or icResult ='TC') or name='离线结算' or name='调整小费' or name='结算调整')");
        if (offlineCount < 0)
            offlineCount = 0;
        context.setValue("offlineCount", String.valueOf(offlineCount));
        return "success";
    }
}
