/*
 * Routes the first onStart and onResume of a transaction step to overridable hooks whose defaults
 * call the superclass method, while later calls go straight to the superclass; overrides must
 * still call super.
 */
package com.landicorp.android.unionpay.base;

import com.landicorp.android.finance.app.TransactionStepActivity;

public class BaseStepActivity extends TransactionStepActivity {

	private boolean hasStartBefore = false;
	private boolean hasResumeBefore = false;
	
	@Override
	protected void onStart() {
		if(!hasStartBefore){
			hasStartBefore = true;
			onFirstStart();
		}else{
			super.onStart();
		}
	}

	@Override
	protected void onResume() {
		if(!hasResumeBefore){
			hasResumeBefore = true;
			onFirstResume();
		}else{
			super.onResume();
		}
	}

	protected void onFirstStart(){
		super.onStart();
	}
	
	protected void onFirstResume(){
		super.onResume();
	}
}
