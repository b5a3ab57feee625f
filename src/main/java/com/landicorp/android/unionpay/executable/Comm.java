/*
 * Flow steps that forward to the preDial and hangUp methods of the Communication singleton; the
 * context argument is not read.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.Communication;

public class Comm {
    public void preDial(final TransactionContext context) {
        Communication.getInstance().preDial();
    }

    public void hangUp(final TransactionContext context) {
        Communication.getInstance().hangUp();
    }
}
