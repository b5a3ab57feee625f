/*
 * Finds the trace number of the stored pre-authorization that matches the card number,
 * authorization code and transaction name. It writes that trace under the context key named by
 * outputTrace and returns "success", or returns "notfound" when no row matches.
 */
package com.landicorp.android.unionpay.executable;

import android.database.Cursor;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

public class FindAuthorizationTraceNo {
    /**执行该可执行对象时所执行的交易名称*/
    private String transType = "预授权";
    /**输出结果中保存本笔交易对应预授权流水号的字段名*/
    private String outputTrace = "oldTrace";
    /**卡号，该参数必须被赋值*/
    private String cardNo;

    private String authCode;
    public String execute(final TransactionContext context) {
        context.grantParameters(this);
        // When several rows match, the first row the cursor yields is used.
        final Cursor cur = context.getDBManager().query("select trace from transaction_data where pan = '" + escapeSql(cardNo) + "' and authorizationCode = '" + escapeSql(authCode) + "' and name='" + escapeSql(transType) + "'");
        final String result;
        try {
            if (cur.moveToNext()) {
                context.setValue(outputTrace, cur.getString(0));
                result = "success";
            } else {
                Log.i("FindAuthorizationTraceNo","notfound");
                result = "notfound";
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading the column throws.
            cur.close();
        }
        return result;
    }

    /** 转义单引号，防止拼接的SQL被注入 */
    private static String escapeSql(final String value) {
        // Doubles each single quote, so O'Neil becomes O''Neil. String.valueOf turns a null field
        // into the text "null".
        return String.valueOf(value).replace("'", "''");
    }
}
