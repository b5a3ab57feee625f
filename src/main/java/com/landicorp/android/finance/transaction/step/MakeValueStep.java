/*
 * Concatenates the values its data configs produce, in the order they were added, and writes the
 * result to the constructor's target through a ValueSetter. When setExtend received "true", the
 * result goes through FieldTypeUtil.extend first.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueSetter;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class MakeValueStep extends AbstractStep {
	private ValueSetter setter;
	private List<DataConfig> data;
	private boolean extend;
	public MakeValueStep(String name, String target) {
		super(name,null,false);
		setter = ValueSetterCreator.create(target);
	}
	@Override
	public void onExecute(TransactionContext context) {
		if (data != null) {
			// Configs yielding null are skipped, and the target is written only when at least one
			// value was produced.
			boolean isnotnull = false;
			StringBuilder sb = new StringBuilder();
			for (DataConfig d : data) {
				String v = d.getValue(context);
				if (v != null) {
					isnotnull = true;
					sb.append(v);
				}
			}
			if (isnotnull) {
				setter.setValue(context, extend?FieldTypeUtil.extend(sb.toString()):sb.toString());
			}
			
			finish("success");
		}
	}
	public void addDataConfig(DataConfig config){
		if (data == null) {
			data = new ArrayList<DataConfig>();
		}
		data.add(config);
	}
	public void setExtend(String ex){
		if ("true".equals(ex)) {
			extend = true;
		}
	}
}
