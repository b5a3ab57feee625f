package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.LogUtil;

import java.lang.reflect.Method;

/**
 * Calls the public method (execute by default) of a new instance of the target class with the
 * context. A String result (null: "success") finishes the step; a void method finishes with
 * "success"; a failure finishes with "exception".
 */
public class SimpleObjectStep extends AbstractStep {
	private static final String TAG = "SimpleObjectStep";
	private String targetClass;
	private String targetMethod;

	public SimpleObjectStep(String id, String field, boolean isAnonymous) {
		super(id, field, isAnonymous);
	}

	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}

	public void setTargetMethod(String targetMethod) {
		this.targetMethod = targetMethod;
	}

	@Override
	protected void onExecute(TransactionContext context) {
		Object result;
		try {
			Class<?> c = Class.forName(targetClass);
			Method m = c.getMethod(targetMethod == null ? "execute" : targetMethod, TransactionContext.class);
			result = m.invoke(c.newInstance(), context);
		} catch (Exception e) {
			LogUtil.printStackTrace(TAG, e);
			exception();
			return;
		}
		finish(result instanceof String ? (String) result : RESULT_SUCCESS);
	}
}
