/*
 * Describes where a transaction goes after a step ends: straight to the following step, to a given
 * step object, or to a step looked up by id. It also holds interceptors that run when the result
 * occurs. getNextStep resolves the choice against the step container.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionStepContainer;

import java.util.ArrayList;
import java.util.List;

public class TransactionStepResult {
	private boolean isGoAhead;
	private Object nextStep;
	private boolean isJumpType;
	private String name;
	private List<TransactionStepInterceptor> interceptors;
	
	public void setNextStep(TransactionStep step){
		this.nextStep = step;
	}
	public void setNextStepId(String stepid){
		this.nextStep = stepid;
		isJumpType = true;
	}
	
	public void setGoAhead(){
		this.isGoAhead = true;
	}
	
	public boolean hasNextStep(){
		return this.nextStep != null;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public boolean isJumpType(){
		return this.isJumpType;
	}
	
	public void addInterceptor(TransactionStepInterceptor interceptor) {
		if (interceptors == null) {
			interceptors = new ArrayList<TransactionStepInterceptor>();
		}
		interceptors.add(interceptor);
	}

	public void onOccurred(TransactionContext context) {
		if (interceptors != null) {
			// stop at the first interceptor that does not report success
			for (TransactionStepInterceptor interceptor : interceptors) {
				if (!"success".equals(interceptor.intercept(context))) {
					break;
				}
			}
		}
	}
	
	public TransactionStep getNextStep(int current,TransactionStepContainer allSteps){
		TransactionStep step;
		// Going ahead takes priority over any stored next step; with current 3 it returns the
		// container's step at index 4.
		if (isGoAhead) {
			step = allSteps.getStep(current + 1);
		}else{
			// An id that names no step throws IllegalStateException, while the object form is
			// returned as is, which is null when nothing was set.
			if(nextStep instanceof String){
				step = allSteps.getStep(nextStep.toString()); 
				if (step == null) {
					throw new IllegalStateException("################## step is not found : "+ nextStep.toString());
				}
			}else {
				step = (TransactionStep) nextStep;
			}
		}
		return step;
	}
}
