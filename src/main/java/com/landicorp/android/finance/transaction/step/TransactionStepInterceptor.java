package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;

import java.lang.reflect.Method;

/**
 * Calls the public method String intercept(TransactionContext) of a class named in the
 * transaction XML. The class is loaded at the first call and a new instance serves each call.
 * "success" lets the step go on; a failure to load or call the class gives "exception".
 */
public class TransactionStepInterceptor {
	private static final String TAG = "TransactionStepInterceptor";
	private String className;
	private Method method;

	public void setClassName(String className) {
		this.className = className;
		this.method = null;
	}

	public String intercept(TransactionContext context) {
		try {
			if (method == null) {
				method = Class.forName(className).getMethod("intercept", TransactionContext.class);
			}
			return (String) method.invoke(method.getDeclaringClass().newInstance(), context);
		} catch (Exception e) {
			Log.e(TAG, "intercept " + className + " failed: " + e);
			return "exception";
		}
	}
}
