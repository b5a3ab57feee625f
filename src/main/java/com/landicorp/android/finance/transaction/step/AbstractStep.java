/*
 * Base of the transaction steps. A step carries an id, an optional field name, conditions,
 * interceptors, named results and parameters, and reports its outcome through an
 * OnStepFinishListener. execute calls the subclass's onExecute only after beforeExecute passes
 * every condition and every interceptor returns "success"; otherwise the step is finished at once.
 * A listener must be set before any finish call. Parameters are stored as value getters and
 * resolved against a DataManager only when getParameters runs.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import android.util.Pair;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractStep implements TransactionStep, Cloneable {
    
    public static final String RESULT_SUCCESS = "success";
    
    private String stepId;
    private String fieldId;
    private boolean isAnonymous;
    private List<TransactionStepCondition> conditions;
    private List<TransactionStepInterceptor> interceptors;
    private OnStepFinishListener onFinish;
    private List<TransactionStepResult> results;
    private List<Pair<String, ValueGetter>> params;
    /**
     * Position of the step; -1 until setIndex is called.
     */
    private int index = -1;
    
    public AbstractStep(String stepId, String fieldName, boolean isAnonymous) {
        this.fieldId = fieldName;
        this.stepId = stepId;
        this.isAnonymous = isAnonymous;
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index){
        this.index = index;
    }
    
    
    public String getId() {
        return stepId;
    }
      
    /**
     * A step counts as a field step whenever it was built with a non-null field name.
     */
    public boolean isFieldType() {
        return fieldId != null;
    }
    
    public boolean hasUI() {
        return false;
    }

    public String getFieldName() {
        return fieldId;
    }

    public boolean isAnonymous() {
        return this.isAnonymous;
    }
    
    @Override
    public boolean isFinal() {
        // NOTE : 默认匿名就是isFinal
        return isAnonymous();
    }

    public void setParameter(String key, String value) {
        if (params == null) {
            params = new ArrayList<Pair<String, ValueGetter>>();
        }
        // Keys may repeat. getParameters puts them in insertion order, so for a repeated key the
        // later value wins in the result map.
        params.add(new Pair<String, ValueGetter>(key, ValueGetterCreator.create(value)));
    }
    
    public void getParameters(Map<String, String> result, DataManager manager) {
        if (params != null) {
            for (Pair<String, ValueGetter> p : params) {
                // Each getter is evaluated on every call, so the map reflects the data manager's
                // current values.
                result.put(p.first, p.second.getValue(manager));
            }            
        }
    }
    
    public void addResult(TransactionStepResult result) {
        if (results == null) {
            results = new ArrayList<TransactionStepResult>();
        }
        results.add(result);
    }
    
    public final boolean beforeExecute(TransactionContext context) {
        if (conditions != null) {
            for (TransactionStepCondition condition : conditions) {
                // A failed condition skips the step: it finishes as "success" with the skipped
                // flag true, and onExecute is not run. All conditions are checked before any
                // interceptor.
                if (!condition.execute(context)) {
                    finish("success", true);
                    return false;
                }
            }
        }
        
        if (interceptors != null) {
            for (TransactionStepInterceptor interceptor : interceptors) {
                String result = interceptor.intercept(context);
                // The first interceptor that returns anything other than "success", including
                // null, finishes the step with that result, and later interceptors are not called.
                if (!"success".equals(result)) {
                    finish(result, false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Steps without UI run in full. UI steps only run conditions and interceptors, and the return
     * value of beforeExecute is ignored.
     */
    public void executeOnBack(TransactionContext context) {
        if (!hasUI()) {
            execute(context);
        } else { 
            this.beforeExecute(context);
        }
    }
    
    public final void execute(TransactionContext context) {
        if (beforeExecute(context)) {
            onExecute(context);            
        }       
    }
    
    public void addCondition(TransactionStepCondition condition) {
        if (conditions == null) {
            conditions = new ArrayList<TransactionStepCondition>();
        }
        conditions.add(condition);
    }

    public void addInterceptor(TransactionStepInterceptor interceptor) {
        if (interceptors == null) {
            interceptors = new ArrayList<TransactionStepInterceptor>();
        }
        interceptors.add(interceptor);
    }

    /**
     * Returns the first result whose name matches. Returns null when none matches or no result was
     * ever added; a null argument matches nothing.
     */
    public TransactionStepResult getResult(String result) {
        if (results != null) {
            for (TransactionStepResult r : results) {
                if (r.getName().equals(result)) {
                    return r;
                }
            }
        }
        return null;
    }
    
    
    protected abstract void onExecute(TransactionContext context);

    public void setOnFinishListener(OnStepFinishListener listener) {
        this.onFinish = listener;
    }
    
    protected void finish(String result) {
        finish(result, false);
    }
    
    /**
     * Throws IllegalStateException when no listener is set, so setOnFinishListener must be called
     * before the step executes.
     */
    protected void finish(String result, boolean isSkiped) {
        if (onFinish == null) {
            throw new IllegalStateException("系统状态错!");
        }
        onFinish.onStepFinish(result, isSkiped);
    }
        
    /**
     * Passes the activity on to the listener and always reports the step as not skipped.
     */
    protected void finish(Activity activity, String result) {
        if (onFinish == null) {
            throw new IllegalStateException("系统状态错!");
        }
        onFinish.onStepFinish(activity, result, false);
    }
    
    protected void exception() {
        finish("exception", false);
    }

	/**
	 * Shallow copy: the clone shares the condition, interceptor, result and parameter lists and
	 * the listener with the original. The catch branch returning null is not reached because the
	 * class implements Cloneable.
	 */
	public AbstractStep clone() {
		AbstractStep result;
		try {
			result = (AbstractStep)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}    
}
