package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * Sets the step's field to a value expression and goes on with "success".
 */
public class SetValueStep extends AbstractStep {
	private ValueGetter value;

	public SetValueStep(String id, String field, String value) {
		super(id, field, false);
		this.value = ValueGetterCreator.create(value);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		context.saveFieldValue(value.getValue(context));
		finish("success");
	}
}
