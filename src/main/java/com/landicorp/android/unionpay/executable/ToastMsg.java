/*
 * Shows the step's msg parameter as a toast and always returns "success", so the flow goes on.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.unionpay.util.ToastUtil;

public class ToastMsg {
    public String execute(TransactionContext context) {
        String msg = context.getParameter("msg");
        ToastUtil.toast(msg);
        return "success";
    }
}
