/*
 * Transaction-flow steps on amount strings, each filling its fields through
 * context.grantParameters before use. add sums value1 and value2 into a 12-digit string stored
 * under the key named by output. checkAdjustAmount limits a tip to a persisted percentage of the
 * old amount and then writes the new totals. Both return "success" or "error".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.text.DecimalFormat;

public class AmountCaculate {
    private String value1;
    private String value2;
    private String output;

    public String add(final TransactionContext context) {
        context.grantParameters(this);
        final double out = Double.valueOf(this.value1) + Double.valueOf(this.value2);

        final String result;
        if (out > 999999999999.0) {
            result = "error";
        } else {
            // Pads to 12 digits with no decimals. For example, "150" plus "25" gives 175.0, which
            // is formatted as "000000000175". On the error branch nothing is written to the
            // context.
            final DecimalFormat df = new DecimalFormat("000000000000");
            final String s = df.format(out);
            context.setValue(this.output, s);
            result = "success";
        }
        return result;
    }


    //调整小费计算

    private String oldAmount;
    private String adjustAmount;

    public String checkAdjustAmount(final TransactionContext context) {
        context.grantParameters(this);
        // The tip cap is the old amount times the persisted feeRate divided by 100. For example,
        // 10000 at feeRate 15 gives 1500.0.
        final double dOldAmount = Double.parseDouble(FieldTypeUtil.getDigitAmount(this.oldAmount)) * Integer.parseInt(context.getPersistenceValue("feeRate")) / 100.0;
        String result;
        // A tip equal to the cap passes. For example, 1500 plus 10000 stores "amount" built from
        // "11500.0", while realAmount and fee keep the raw input strings.
        if (Double.parseDouble(FieldTypeUtil.getDigitAmount(this.adjustAmount)) > dOldAmount) {
            context.setValue("error", "输入金额无效\n超小费额度");
            result = "error";
        } else {
            final double amount = Double.parseDouble(FieldTypeUtil.getDigitAmount(this.adjustAmount)) + Double.parseDouble(FieldTypeUtil.getDigitAmount(this.oldAmount));
            context.setValue("realAmount", oldAmount);
            context.setValue("amount", FieldTypeUtil.makeFieldAmount(String.valueOf(amount)));
            context.setValue("fee",  adjustAmount);
            result = "success";
        }
        return result;
    }
}
