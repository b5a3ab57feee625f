/*
 * Accepts rechargeAmount only if it does not exceed a limit held in maxAmount. The first 24 hex
 * characters of maxAmount are converted to bytes, read as text and parsed as an integer, and the
 * decoded text replaces the field. A shorter or null maxAmount, or a larger recharge, writes an
 * error message and returns "error".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;

public class CheckRechargeAmount {
    String maxAmount;
    String rechargeAmount;

    public String execute(TransactionContext context) {
        context.grantParameters(this);
        if (maxAmount != null && maxAmount.length() >= 24) {
            maxAmount = new String(BytesUtil.hexString2Bytes(maxAmount.substring(0, 24)));
            if (Integer.parseInt(maxAmount) >= Integer.parseInt(rechargeAmount)) {
                return "success";
            }
        }
        context.setValue("error", "交易失败，输入金额错误");
        return "error";
    }

}
