/*
 * Contract for a step: its index, id, field and traits, running forward or on going back, and a
 * listener for when it finishes.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * One step of a transaction.
 */
public interface TransactionStep {
	public int getIndex();
	public void setIndex(int index);
	public String getId();
	public String getFieldName();
	public boolean isFieldType();
	public boolean hasUI();
	public boolean isAnonymous();
	public boolean isFinal();
	public void getParameters(Map<String, String> result, DataManager manager);
	public TransactionStepResult getResult(String result);
	public void execute(TransactionContext context);
	public void executeOnBack(TransactionContext context);
	public void setOnFinishListener(OnStepFinishListener listener);
	/**
	 * Redeclared public with this return type, so a copy needs no cast.
	 */
	public TransactionStep clone();

	/**
	 * Both forms carry the result string and whether the step was skipped; the second also carries
	 * an Activity.
	 */
	public interface OnStepFinishListener {
		public void onStepFinish(String result, boolean isSkiped);
		public void onStepFinish(Activity activity, String result, boolean isSkiped);
	}
}
