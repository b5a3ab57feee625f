/*
 * Title-less dialog built from the lock_dialog layout, showing one line of text that callers
 * replace through setInfoText; once shown, its window is switched to the keyguard-dialog type.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class LockDialog extends Dialog{
	private TextView textInfo0;
	public LockDialog(Context context, int theme) {
		super(context, theme);
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_dialog);
	    textInfo0 = (TextView)findViewById(R.id.text_info_0);  
		setOnShowListener(new OnShowListener(){
			@Override
			public void onShow(DialogInterface dialog) {
				Window mWindow = LockDialog.this.getWindow();
				mWindow.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			}});
		
	}
	public void setInfoText(String info){
		textInfo0.setText(info);
	}
	
}
