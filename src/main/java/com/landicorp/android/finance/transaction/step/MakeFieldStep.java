/*
 * Step that builds a field value by joining its data configs in order, skipping null values.
 * onExecute stores the result through context.saveFieldValue, passing it through
 * FieldTypeUtil.extend when the extend option is on. makeField writes the unextended value into a
 * packet under the field name for delayed field making. Both paths leave the field untouched when
 * every value is null.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.DelayedFieldMaker;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class MakeFieldStep extends AbstractStep implements DelayedFieldMaker {    
    private List<DataConfig> data;
    private boolean isDelayed;
    private boolean extend;

    public MakeFieldStep(String stepId, String fieldId) {
        super(stepId, fieldId, false);
    }

    @Override
    public void onExecute(TransactionContext context) {
        if (data == null) {
            return;
        }
        boolean isNotNull = false;
        StringBuilder fieldValue = new StringBuilder();
        for (DataConfig d : data) {
            String v = d.getValue(context);
            if (v == null) {
                continue;
            }
            isNotNull = true;
            fieldValue.append(v);                  
        }
        // Example: configs yielding "12", null and "34" save "1234". If all yield null, nothing is
        // saved, but the step still finishes with "success".
        if (isNotNull) {
            String value = extend ? FieldTypeUtil.extend(fieldValue.toString()): fieldValue.toString();
        	context.saveFieldValue(value);
        }
        finish("success");
    }
    
    public void addDataConfig(DataConfig config) {
        if (data == null) {
            data = new ArrayList<DataConfig>();
        }
        data.add(config);
    }

    @Override
    public void makeField(DataManager manager, Packet packet) {
        boolean isNotNull = false;
        StringBuilder fieldValue = new StringBuilder();
        for (DataConfig d : data) {
            String v = d.getValue(manager);
            if (v == null) {
                continue;
            }
            isNotNull = true;
            fieldValue.append(v);                  
        }
        // Unlike onExecute, the extend option is not applied here.
        if (isNotNull) {
            packet.setData(getFieldName(), fieldValue.toString());
        }
    }

    @Override
    public boolean isDelayed() {
        return isDelayed;
    }
    
    public void setDelayed(String delayed) {
        // Any value other than "true", including null, turns delay off; setExtend, by contrast,
        // can only turn extend on.
        this.isDelayed = "true".equals(delayed);
    }

	public void setExtend(String ex) {
    	if("true".equals(ex)){
    		extend = true;
    	}
    }
}
