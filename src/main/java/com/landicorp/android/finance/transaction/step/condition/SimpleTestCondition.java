package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * A condition that compares two value expressions: value is the subject, the test target is the
 * reference (or the pattern).
 */
public abstract class SimpleTestCondition implements TransactionStepCondition {
	private ValueGetter testTarget;
	private ValueGetter value;

	public void setTestTarget(String test) {
		this.testTarget = ValueGetterCreator.create(test);
	}

	public void setValue(String value) {
		this.value = ValueGetterCreator.create(value);
	}

	protected String getTestValue(TransactionContext context) {
		return testTarget == null ? null : testTarget.getValue(context);
	}

	protected String getValue(TransactionContext context) {
		return value == null ? null : value.getValue(context);
	}
}
