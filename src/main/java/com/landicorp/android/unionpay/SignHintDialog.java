/*
 * Dialog that overrides setContentView to use the sign_dialog layout.
 */
package com.landicorp.android.unionpay;

import android.content.Context;

public class SignHintDialog extends CustomDialog {
    public SignHintDialog(Context context, int infoDialog) {
        super(context, infoDialog);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.sign_dialog);
    }

}
