/*
 * Runs a named list of steps against a `DefaultTransactionContext`. `execute` evaluates the
 * attribute getters into the context, creates a controller by class name and a PBOC transaction
 * when the matching attributes exist, and starts the first step. Each step reports back through
 * `onStepFinish`, which chooses the next step from the step's result rules, a global result, or
 * plain list order, and ends the transaction when none applies. Steps marked delayed are kept out
 * of the list and are only run by `makeDelayedFields` to fill packet fields. Sub-transactions
 * share the parent's `ActivityStack` and number their steps after the parent's through its index
 * offset.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.DefaultPBOCFactory;
import com.landicorp.android.eptandapi.pboc.PBOCFactory;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import com.landicorp.android.finance.transaction.util.DataFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Transaction implements Cloneable, TransactionStep.OnStepFinishListener {
    private static final String TAG="Transaction";

    private String name;
    /**
     * Position in this transaction's own step list, starting at 0; `baseStepIndex` is not added to
     * it.
     */
    private int currentStepIndex=0;
    /**
     * Holds the result of the last step that was not skipped; an anonymous step, or a skipped last
     * step, reports this value instead of its own.
     */
    private String lastResult;
    private String applicationName;
    private String area;
    private BaseConnectionFactory<?> connectionFactory;
    private Map<String, ValueGetter> attributes;
    private TransactionController controller;
    private DefaultStepContainer steps = new DefaultStepContainer();
    /**
     * Every prepared step is pushed here, including steps re-entered by going back.
     * backToPreviousUIStep looks up each popped step's position in the step list.
     */
    private Stack<TransactionStep> stepStack=new Stack<TransactionStep>();
    private DefaultTransactionContext context;
    private OnTransactionFinishListener onFinish;
    private OnBeforeTransactionFinishListener onBeforeFinish;
    private boolean isFinished;
    private List<DelayedFieldMaker> delayedFieldMakers;
    private ReversalHandler reversalHandler;
    private RecordHandler recordHandler;
    private List<RecordHandler> namedRecordHandler;
    private TransactionGlobalConfig globalConfig;
    private ActivityStack activityStack;
    private PBOCFactory pbocFactory;

    private TransactionStep getCurrentStep() {
        return steps.getStep(currentStepIndex);
    }

    /**
     * Advances even past the end; `getStep` then returns null, and `onStepFinish` treats null as
     * the end of the transaction.
     */
    private TransactionStep nextStep() {
        currentStepIndex += 1;
        return steps.getStep(currentStepIndex);
    }

    /**
     * Preparation happens at once, but `execute` is posted to the main handler, so the step runs
     * after the current call has returned.
     */
    private void executeStep(final TransactionStep step, boolean isNext) {
        prepareStep(step, isNext);
        context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                step.execute(context);
            }
        });
    }

    /**
     * Global parameters go into the map first and the step's parameters after, so the step's
     * values win for the same key. The step is pushed on `stepStack` even when it is being
     * re-entered.
     */
    private void prepareStep(TransactionStep step, boolean isNext){
        Log.d(TAG, "step no ------------------" + getName() + "------------------/" + step.getIndex());

        Map<String, String> attrs = new HashMap<String, String>();
        if(globalConfig != null)
            globalConfig.getParameters(attrs, context);
        step.getParameters(attrs, context);
        context.setParameters(attrs);

        context.setCurrentStep(step, isNext);

        step.setOnFinishListener(this);
        stepStack.push(step);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Delayed steps are not added to the step list, so they add nothing to `size`, the indexes or
     * the activity offset.
     */
    public void addStep(TransactionStep step) {
        if (step instanceof DelayedFieldMaker
                && ((DelayedFieldMaker) step).isDelayed()) {
            if (delayedFieldMakers == null)
                delayedFieldMakers = new ArrayList<DelayedFieldMaker>();
            delayedFieldMakers.add((DelayedFieldMaker) step);
        } else {
            steps.addStep(step);
        }
    }

    /**
     * `baseStepIndex` is where this transaction's steps start in the numbering shared with its
     * parent, 0 for a top-level one; `firstImportStepIndex` is -1 until a sub-transaction is first
     * attached.
     */
    private int baseStepIndex=0;
    private int firstImportStepIndex=-1;

    /**
     * Example: a parent with 5 steps has offset 5 after `execute`. A 3-step sub attached at parent
     * index 2 gets base 5 and moves the offset to 8. Attaching again at index 2 or earlier resets
     * the offset to 0+5, so the new sub reuses base 5. The parent must already have executed with
     * steps, because its `activityStack` is read here. This method must run before the child's
     * `execute`, which uses `baseStepIndex`.
     */
    public void initAsSubTransaction(Transaction parent) {
        if (parent.firstImportStepIndex == -1) {
            parent.firstImportStepIndex = parent.currentStepIndex;
        } else if (parent.firstImportStepIndex >= parent.currentStepIndex) {
            parent.firstImportStepIndex = parent.currentStepIndex;
            parent.activityStack.setIndexOffset(parent.baseStepIndex + parent.steps.size());
        }

        this.activityStack = parent.activityStack;
        this.baseStepIndex = this.activityStack.getIndexOffset();
        this.activityStack.setIndexOffset(this.baseStepIndex + this.steps.size());
    }

    public void setGlobalConfig(TransactionGlobalConfig config) {
        this.globalConfig = config;
    }

    public void execute(final DefaultTransactionContext context) {
        Map<String, String> attrs = new HashMap<String, String>();
        if (attributes != null) {
            String value;
            for (Map.Entry<String, ValueGetter> entry : attributes.entrySet()) {
                ValueGetter attrGetter = entry.getValue();
                // Entries whose getter is null are left out, so `attrs.get` returns null for them.
                if (entry.getValue() != null) {
                    value = attrGetter.getValue(context);
                    attrs.put(entry.getKey(), value);
                }
            }
        }
        context.setAttributes(attrs);
        context.setApplicationName(applicationName);
        context.setArea(area);
        context.setConnectionFactory(connectionFactory);

        if (controller == null) {
            // The controller attribute was already evaluated above, against the passed context.
            String className = attrs.get("controller");
            // Only runs when no controller was set; with no "controller" attribute the context
            // receives null.
            if (className != null)
                controller = (TransactionController) DataFactory.createObject(className);
        }
        context.setController(controller);

        // emv processor
        String emvTransType = attrs.get("emv");
        if (emvTransType != null) {
            PBOCFactory factory = pbocFactory;
            // Without a factory set through `setPBOCFactory`, a new `DefaultPBOCFactory` is made
            // on every execute that has an "emv" attribute.
            if(factory == null) {
                factory = new DefaultPBOCFactory();
            }
            PBOCTransaction pboc = factory.createTransaction(emvTransType, context, attrs);
            context.setPBOCTransaction(pboc);
        }

        // With no steps, the context still gets the attributes, controller and PBOC transaction,
        // but nothing runs, no finish listener fires and `isFinished` is unchanged.
        if (!steps.isEmpty()) {
            isFinished = false;
            this.context = context;

            // Session-aware factories get this transaction and its context under "txn" and
            // "txn.context".
            if (connectionFactory instanceof BaseConnectionFactory.SessionManager) {
                BaseConnectionFactory.Session session=((BaseConnectionFactory.SessionManager) connectionFactory).getSession();
                session.saveObject("txn", this);
                session.saveObject("txn.context", context);
            }

            // Only a top-level transaction gets here, because `initAsSubTransaction` sets the
            // stack beforehand. The offset starts at the step count so that sub-transactions
            // number after these steps.
            if (activityStack == null) {
                activityStack = new ActivityStack();
                activityStack.setIndexOffset(steps.size());
            }
            // Each step's index is the base plus its position; for example, base 5 with three
            // steps gives 5, 6, 7.
            steps.initIndex(baseStepIndex);
            context.setActivityStack(activityStack);

            executeStep(getCurrentStep(), true);
        }
    }

    /**
     * PBOC is aborted and the before-finish listener runs while the context still holds its data;
     * the context is reset only afterward.
     */
    private void onTransactionFinish(String result) {
        Log.d(TAG, "transaction finished --------------" + getName() + "------- " + result + "-------------------/" + currentStepIndex);
        if (context.getPBOCTransaction() != null) {
            context.getPBOCTransaction().abort();
        }

        if (onBeforeFinish != null)
            onBeforeFinish.onBeforeTransactionFinish(this, context, result);

        isFinished = true;
        context.reset();
        // Only a top-level transaction closes all activities; a sub-transaction leaves the shared
        // stack to its parent.
        if (baseStepIndex == 0) {
            activityStack.finishAll();
        }
        if (onFinish != null) {
            onFinish.onTransactionFinish(result);
        }
    }

    /**
     * Each step is cloned into a new container, while `stepStack` is a shallow copy that still
     * holds the original step objects. Attributes, handlers, listeners and the context are shared
     * with the source.
     */
    @Override
    public Transaction clone() {
        Transaction cloneTransaction = null;
        try {
            cloneTransaction = (Transaction) super.clone();
            cloneTransaction.steps = steps.clone();
            cloneTransaction.stepStack = (Stack<TransactionStep>) stepStack.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloneTransaction;
    }

    private TransactionStep getLastStep(){
        return stepStack.isEmpty() ? null :stepStack.peek();
    }

    /**
     * Assumes the top of `stepStack` is the step that has just finished, since `prepareStep`
     * pushes every step it starts.
     */
    @Override
    public void onStepFinish(String result, boolean isSkiped) {
        TransactionStepResult globalResult=null, currentResult=null;

        final TransactionStep lastStep=getLastStep();

        lastStep.setOnFinishListener(null);
        if(lastStep.isAnonymous()){
            onTransactionFinish(lastResult);
        } else if(lastStep.isFinal()){
            onTransactionFinish(result);
        } else {
            if (!isSkiped) {
                lastResult = result;
                // "back" returns to an earlier step only when the current step has UI; otherwise
                // it falls through to the result rules like any other result.
                if (result.equals("back") && getCurrentStep().hasUI()) {
                    if (!backToPreviousUIStep()) {
                        onTransactionFinish("quit");
                    }
                    return;
                } else {
                    boolean isContinue = result.equals("success");        // judge on the result is 'success'

                    // Example: "timeout" with no step rule and no global rule ends the transaction
                    // with "timeout", while "success" with no rule leaves `currentResult` null and
                    // moves on in list order.
                    currentResult = getCurrentStep().getResult(result);
                    if (currentResult == null) {
                        // fall back to the global result when the step has none
                        if (globalConfig != null) {
                            globalResult = globalConfig.getResult(result);
                        }
                        if (globalResult == null && !isContinue) {
                            onTransactionFinish(result);
                            return;
                        }
                        currentResult = globalResult;
                    }
                }
            } else if(isLastStep()){
                // A skipped step neither updates `lastResult` nor looks up a result rule; it ends
                // the transaction when it is the last step and otherwise just advances.
                onTransactionFinish(lastResult);
                return;
            }

            TransactionStep newStep;
            if (currentResult != null) {
                newStep = currentResult.getNextStep(currentStepIndex, steps);
            } else {
                newStep = nextStep();
            }

            if(newStep != null){
                // A jump result to the same or an earlier index counts as going back. For example,
                // jumping from index 4 to 2 prepares step 2 with `isNext` false and calls
                // `executeOnBack` directly instead of posting `execute`.
                int nextStepIndex = steps.indexOfStep(newStep);
                boolean isGotoBack = false;
                if(currentResult != null && currentResult.isJumpType() && nextStepIndex <= currentStepIndex)
                    isGotoBack = true;
                currentStepIndex = nextStepIndex;
                // The result's side effect runs after the index has moved and before the new step
                // is prepared.
                if(currentResult != null)
                    currentResult.onOccurred(context);
                if(isGotoBack){
                    prepareStep(newStep, false);
                    newStep.executeOnBack(context);
                } else {
                    executeStep(newStep, true);
                }
            } else {
                // Running past the end of the list, or a result with no target, finishes with this
                // step's own result.
                onTransactionFinish(result);
            }
        }
    }

    private boolean isLastStep(){
        return currentStepIndex == steps.size()-1;
    }

    /**
     * The activity is ignored; handling is the same as the two-argument form.
     */
    @Override
    public void onStepFinish(Activity activity, String result, boolean isSkiped) {
        onStepFinish(result, isSkiped);
    }

    /**
     * Drops the current step, then pops backward and uses each popped step's position in the step
     * list as the index. Example: with the stack s0 to s3, s2 is popped and checked first. It
     * returns false, with an empty stack, when no earlier step has UI.
     */
    private boolean backToPreviousUIStep() {
        boolean isfound = false;
        stepStack.pop();
        while (!stepStack.isEmpty()) {
            currentStepIndex = steps.indexOfStep(stepStack.pop());
            if (getCurrentStep().hasUI()) {
                // `prepareStep` pushes the found step again, so it becomes the top of the stack.
                // `executeOnBack` runs synchronously here, unlike the posted `execute` in
                // `executeStep`.
                prepareStep(getCurrentStep(), false);
                getCurrentStep().executeOnBack(context);
                isfound = true;
                break;
            }
        }

        return isfound;
    }

    public ReversalHandler getReversalHandler() {
        return reversalHandler;
    }

    void setReversalHandler(ReversalHandler reversalHandler) {
        this.reversalHandler = reversalHandler;
    }

    public RecordHandler getRecordHandler() {
        return recordHandler;
    }

    public RecordHandler getOfflineRecordHandler() {
        return getRecordHandlerByName("offline");
    }

    /**
     * A null name selects the unnamed handler. Otherwise the first handler whose name matches is
     * returned, or null when none matches.
     */
    public RecordHandler getRecordHandlerByName(String name) {
        RecordHandler h = null;
        if(name == null)
            h = recordHandler;
        else {
            if (namedRecordHandler != null) {
                for (RecordHandler h0 : namedRecordHandler) {
                    if (h0.getName().equals(name)) {
                        h = h0;
                        break;
                    }
                }
            }
        }

        return h;
    }

    /**
     * A new unnamed handler replaces the previous one. Named handlers are appended, so with
     * duplicate names the earliest one wins in `getRecordHandlerByName`.
     */
    void addRecordHandler(RecordHandler recordHandler) {
        if (recordHandler.getName() == null)
            this.recordHandler = recordHandler;
        else{
            if(namedRecordHandler == null)
                namedRecordHandler = new ArrayList<RecordHandler>();
            namedRecordHandler.add(recordHandler);
        }
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setOnFinishListener(OnTransactionFinishListener listener) {
        this.onFinish = listener;
    }

    public void setOnBeforeFinishListener(OnBeforeTransactionFinishListener listener) {
        this.onBeforeFinish = listener;
    }

    public List<DelayedFieldMaker> getDelayedFieldMakers() {
        return delayedFieldMakers;
    }

    /**
     * Uses the context stored by `execute`, which is null before any execute with steps; makers
     * run in the order they were added.
     */
    public void makeDelayedFields() {
        if (delayedFieldMakers != null) {
            for (DelayedFieldMaker delayedFieldMaker : delayedFieldMakers) {
                delayedFieldMaker.makeField(context, context.getPacket());
            }
        }
    }

    public String getApplicationName() {
        return applicationName;
    }

    void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getArea() {
        return area;
    }

    void setArea(String area) {
        this.area = area;
    }

    public BaseConnectionFactory<?> getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(BaseConnectionFactory<?> factory) {
        connectionFactory = factory;
    }

    /**
     * The raw text is wrapped into a getter and evaluated only later, in `execute` or
     * `getAttribute`.
     */
    void setAttribute(String key, String value) {
        if (attributes == null)
            attributes = new HashMap<String, ValueGetter>();
        attributes.put(key, ValueGetterCreator.create(value));
    }

    /**
     * Merges into the existing map; keys already present are overwritten.
     */
    void setAttributes(Map<String, String> map) {
        if (attributes == null)
            attributes = new HashMap<String, ValueGetter>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            attributes.put(entry.getKey(), ValueGetterCreator.create(entry.getValue()));
        }
    }

    /**
     * Evaluated against the context stored by `execute`, so before that it runs with a null
     * context.
     */
    public String getAttribute(String key) {
        if (attributes == null)
            return null;
        ValueGetter value=attributes.get(key);
        return value == null ? null : value.getValue(context);
    }

    public void setController(TransactionController controller) {
        this.controller = controller;
    }

    public TransactionController getController() {
        return controller;
    }

    public void setPBOCFactory(PBOCFactory factory){
        pbocFactory = factory;
    }

    public interface OnTransactionFinishListener {
        void onTransactionFinish(String finalResult);
    }

    public interface OnBeforeTransactionFinishListener {
        void onBeforeTransactionFinish(Transaction transaction, TransactionContext context, String finalResult);
    }

    class DefaultStepContainer implements TransactionStepContainer, Cloneable {
        private List<TransactionStep> stepList = new ArrayList<TransactionStep>();

        /**
         * Steps with a null id never match; returns the first match, or null.
         */
        @Override
        public TransactionStep getStep(String id) {
            TransactionStep step = null;
            for (TransactionStep s : stepList) {
                if (s.getId() != null && s.getId().equals(id)) {
                    step = s;
                    break;
                }
            }
            return step;
        }

        @Override
        public void addStep(TransactionStep step) {
            stepList.add(step);
        }

        public int size() {
            return stepList.size();
        }

        public boolean isEmpty() {
            return stepList.isEmpty();
        }

        /**
         * Relies on `List.indexOf`, so it matches by `equals` and gives -1 for a step that is not
         * in the list.
         */
        public int indexOfStep(TransactionStep step) {
            return stepList.indexOf(step);
        }

        public void initIndex(int base) {
            for (int i = 0; i < stepList.size(); ++i) {
                stepList.get(i).setIndex(base + i);
            }
        }

        @Override
        public TransactionStep getStep(int index) {
            // Out-of-range indexes, including -1 and `size`, give null instead of an exception.
            return index < stepList.size() && index >= 0 ? stepList.get(index) : null;
        }

        @Override
        public DefaultStepContainer clone() {
            DefaultStepContainer cloneContainer = null;
            try {
                cloneContainer = (DefaultStepContainer) super.clone();
                cloneContainer.stepList = new ArrayList<TransactionStep>();
                for (TransactionStep step : stepList) {
                    cloneContainer.stepList.add(step.clone());
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return cloneContainer;
        }
    }
}
