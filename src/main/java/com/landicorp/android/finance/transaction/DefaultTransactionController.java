/*
 * Drives an online transaction through a fixed chain of stages. startOnlineTransaction caches the
 * application, the current transaction, its context, its reversal handler and the UI.
 * doTransaction then runs onBeforeTransfering, onTransfering and onAfterTransfering, and each
 * stage passes control on only by calling the NextStepInvoker it was given. Before the main
 * exchange, a pending reversal of an earlier transaction is sent as a silent transaction, and a
 * failure there ends the step with "error". Each exchange installs its own state and result
 * listeners on the Communication singleton before transferring, and results reach the abstract
 * handlers on the UI thread. The cached fields are only valid after one of the start methods has
 * run.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;

/**
 * 默认交易控制器。定义了交易控制的一般流程。包括通讯数据保存、冲正和记录保存。
 * <p>逻辑代码清单:</p>
 * <ol>
 * <li>{@link #onPrepareToStart(FinanceApplication, Transaction, TransactionContext, com.landicorp.android.finance.transaction.TransactionController.UIController)}</li>
 * <li>开打UI</li>
 * <li>{@link #onBeforeTransfering(FinanceApplication, UIController, DefaultTransactionController.NextStepInvoker)}，如需要冲正，则执行{@link #prepareReversal(UIController, FinanceApplication, com.landicorp.android.finance.transaction.DefaultTransactionController.NextStepInvoker)}</li>
 * <li>{@link #onTransfering(UIController, Transaction, com.landicorp.android.finance.transaction.DefaultTransactionController.NextStepInvoker)}</li>
 * <li>处理交易返回，调用{@link #handleTransferResult(UIController, int, String, Transaction, TransactionContext, com.landicorp.android.finance.transaction.DefaultTransactionController.NextStepInvoker)}</li>
 * <li>{@link #onAfterTransfering(FinanceApplication, UIController, com.landicorp.android.finance.transaction.DefaultTransactionController.NextStepInvoker)}</li>
 * <li>调用外部注册的{@link TransactionController.UIController}{@link UIController#finishStep(String)}</li>
 * </ol>
 */
public abstract class DefaultTransactionController extends
		SimpleTransactionController {
	/**
	 * Log tag used when the current transaction has no reversal handler.
	 */
	private static final String TAG = "DefaultTransactionController";

	/**
	 * Refreshed from the current transaction by both start methods; null means the transaction
	 * defines no reversal, and saveReversalData then only logs.
	 */
	private ReversalHandler reversalHandler;

	/**
	 * 执行交易时的事务控制接口。
	 *
	 */
	public interface ConfirmHandler{
		void confirm();
		void cancel();
	}

	/**
	 * 下一步步骤执行接口，调用后将执行下一步骤
	 *
	 */
	public interface NextStepInvoker{
		/**
		 * A stage calls this once to continue the chain; a stage that never calls it, for example
		 * after an error, stops the flow there.
		 */
		void invoke();
	}

	/**
	 * Assigned by both start methods and read by every helper below, so those helpers must not run
	 * before a start.
	 */
	private TransactionContext transactionContext;
	private UIController ui;
	private Transaction transaction;
	/**
	 * True unless the context attribute macType is exactly "none", so a missing attribute counts
	 * as MAC enabled; only the main exchange uses this flag.
	 */
	private boolean hasMac;

	private FinanceApplication app;

    /**
     * Defaults to true; when false, onTransfering still forwards each state to the UI but shows no
     * text prompts.
     */
    private boolean notifyStateMessage = true;

	/**
	 *
	 * 外部(子类）设定界面的通讯状态消息显示。
	 *
	 * @return 设定界面是否进行提示通讯状态消息。默认为true
	 */
	private boolean isNotifyStateMessage() {
		return notifyStateMessage;
	}
	/**
	 * 设定该控制器交易界面的通讯状态显示。
	 * @param notifyStateMessage 界面通讯状态消息是否开启。
	 */
	public void setNotifyStateMessage(boolean notifyStateMessage) {
		this.notifyStateMessage = notifyStateMessage;
	}

	/**
	 * 联机交易启动之前调用此方法。
	 * @param app 应用Application
	 * @param currentTrans 当前交易
	 * @param transactionContext 交易上下文
	 * @param ui 界面控制器
	 */
	protected void onPrepareToStart(FinanceApplication app, Transaction currentTrans,
			TransactionContext transactionContext, UIController ui){}

	protected UIController getUI(){
		return ui;
	}

	/**
	 * 启动联机交易
	 *
	 */
	@Override
	public final void startOnlineTransaction(final FinanceApplication app,
			final UIController ui) {
		//获取Reversal handler, TransactionContext
		reversalHandler = app.getCurrentTransaction().getReversalHandler();
		transactionContext = app.getTransactionContext();
		transaction = app.getCurrentTransaction();
		this.ui = ui;
		this.app = app;
		hasMac = !"none".equals(transactionContext.getAttribute("macType"));
		// The hook runs after every field is assigned and before the superclass starts the flow,
		// so subclasses can capture state that doTransaction later relies on.
		onPrepareToStart(app, transaction, transactionContext, ui);
		super.startOnlineTransaction(app, ui);
	}

	/**
	 * 启动脱机交易.
	 */
	@Override
	public final void startOfflineTransaction(FinanceApplication app,
			final UIController ui) {
		// The offline start caches the same fields except hasMac and does not call the superclass;
		// the onOfflineStart hook owns the whole offline path.
		reversalHandler = app.getCurrentTransaction().getReversalHandler();
		transactionContext = app.getTransactionContext();
		this.app = app;
		transaction = app.getCurrentTransaction();
		this.ui = ui;
		onOfflineStart(app, transaction, transactionContext, ui);
	}

	protected void onOfflineStart(FinanceApplication app,
			Transaction currentTransaction,
			TransactionContext transactionContext, UIController ui) {
	}

	/**
	 * 依次执行交易前、交易通讯、交易后流程，最后以成功结束当前步骤。
	 */
	@Override
	protected final void doTransaction(final UIController ui, final FinanceApplication app,
			final Transaction transaction) {
		// Each stage receives the rest of the chain as a callback, so it can resume from an
		// asynchronous listener; with the default hooks the order is the reversal check, the main
		// transfer, then finishStep("success").
		onBeforeTransfering(app,ui,new NextStepInvoker() {
			@Override
			public void invoke() {
				onTransfering(ui,transaction, new NextStepInvoker() {
					@Override
					public void invoke() {
						onAfterTransfering(app, ui, new NextStepInvoker() {
							@Override
							public void invoke() {
								ui.finishStep("success");
							}
						});
					}
				});
			}
		});
	};
	/**
	 * 重契约方法. 交易前执行的操作。默认由以下过程组成:
	 * <ol>
	 * <li>整理上次冲正的结果,如果上次冲正成功，则继续下一个功能。失败则踢出，结束此次交易流程。</li>
	 * </ol>
	 * @param invokeListener 下一个流程的接口入口。
	 */
	protected void onBeforeTransfering(final FinanceApplication app,final UIController ui, final NextStepInvoker invokeListener){
		// Wraps the caller's invoker so the next stage starts only after any pending reversal has
		// been settled.
		prepareReversal(ui,app,new NextStepInvoker() {
			@Override
			public void invoke() {
				invokeListener.invoke();
			}
		});
	}

	/**
	 * 重契约方法，交易通讯结束后执行的操作，默认直接进入下一流程。
	 * @param ui UI控制器。
	 * @param invoker 下一个执行的流程入口
	 */
	protected void onAfterTransfering(final FinanceApplication app,UIController ui, NextStepInvoker invoker){
		// By default the chain continues at once; overrides must still call invoker or the step
		// never finishes.
		invoker.invoke();
	}

	protected void onTransfering(final UIController ui,final Transaction currentTrans, final NextStepInvoker invoker){
		// Replaces whatever listeners an earlier reversal or script upload left on the shared
		// Communication instance; the transfer result is passed with the invoker to
		// handleTransferResult, so the subclass decides whether to continue.
		Communication.getInstance().setOnTransferStateChangeListener(new Communication.OnTransferStateChangeListener() {

			@Override
			public void onCommunicationStateChange(final int state) {
				ui.runOnUi(new Runnable() {

					@Override
					public void run() {
						ui.onCommunicationStateChanged(state);
						// States 1, 2, 3, 4 and 7 each show a fixed prompt; any other state only
						// reaches onCommunicationStateChanged.
						if(isNotifyStateMessage())
							switch (state) {
							case 2:
								ui.showInfo("正在连接服务器......");
								break;
							case 1:
								ui.showInfo("正在准备通讯......");
								break;
							case 4:
								ui.showInfo("正在接收数据......");
								break;
							case 3:
								ui.showInfo("正在发送数据......");
								break;
							case 7:
								ui.showInfo("正在处理中,请稍后......");
								break;
							}
					}
				});
			}
		});
		Communication.getInstance().setOnTransferResultListener(new Communication.OnTransferResultListener() {

			@Override
			public void onTransferFinish(final int result, final String msg) {
				ui.runOnUi(new Runnable() {

					@Override
					public void run() {
						ui.onCommunicationFinish(result,msg);
						DefaultTransactionController.this.handleTransferResult(ui,result,
								msg,currentTrans,transactionContext,
								invoker);
					}
				});
			}
		});
		// The main exchange passes the cached MAC flag and true for both remaining flags.
		// doLastReversal instead forces MAC on and fills the last flag from autoIncreaseTraceNo.
		transfer(currentTrans,transactionContext,hasMac,true, true);
	}

	protected final Transaction createLastReversalTransaction(FinanceApplication app){
		String lastReversalTransactionName = ReversalHandler.getLastTarget(transactionContext);
		// Null when ReversalHandler finds no recorded target name, which prepareReversal treats as
		// nothing to reverse.
		return lastReversalTransactionName == null ? null : app.createTransaction(lastReversalTransactionName);
	}

	protected final DefaultTransactionContext createSlienceTransactionContext(){
		// The cast requires the context to be a DefaultTransactionContext; any other
		// implementation raises ClassCastException.
		return((DefaultTransactionContext)transactionContext)
				.newContextForSilenceTransaction();
	}

	protected boolean isReversalEnabledInThisTransaction(){
		// Only the exact string "false" disables reversal; a missing attribute leaves it on.
		return !"false".equals(getAttribute("reversalEnabled"));
	}

	protected String getAttribute(String name){
		return transactionContext.getAttribute(name);
	}

	/**
	 * 执行交易前，判断是否还有冲正。如果有冲正则执行冲正，如果冲正不成功，则将抛出错误不进行后续流程。
	 * 如果冲正成功，则进行后续流程。
	 * @param invoker 后续流程调用接口
	 */
	protected void prepareReversal(final UIController ui,FinanceApplication app,final NextStepInvoker invoker) {
		if(!isReversalEnabledInThisTransaction()){
			invoker.invoke();
		} else {
			// The reversal transaction first runs its own steps in a silent context; only a
			// "success" finish goes on to send it.
			final Transaction reversalTransaction = createLastReversalTransaction(app);
			if(reversalTransaction == null){
				invoker.invoke();
			} else {
				final DefaultTransactionContext reversalContext = createSlienceTransactionContext();
				reversalTransaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {

					@Override
					public void onTransactionFinish(String finalResult) {
						if ("success".equals(finalResult)){
							doLastReversal(ui,reversalTransaction,reversalContext,invoker);
						} else {
							// The error text is stored under the context value "error" and the
							// step ends with "error"; invoker is never called, so the main
							// transfer is skipped.
							setLastError("冲正交易出错!");
							ui.finishStep("error");
						}
					}
				});
				reversalTransaction.execute(reversalContext);
			}
		}
	}

	protected void doLastReversal(final UIController ui,final Transaction reversalTransaction,
			final DefaultTransactionContext reversalContext,final NextStepInvoker invoker) {
		ui.showInfo("正在执行冲正......");
		// These listeners only forward states and show no text prompts. The result goes to
		// handleReversalTransferResult, which decides whether to call invoker.
		Communication.getInstance().setOnTransferStateChangeListener(new Communication.OnTransferStateChangeListener() {

			@Override
			public void onCommunicationStateChange(final int state) {
				ui.runOnUi(new Runnable() {
					@Override
					public void run() {
						ui.onCommunicationStateChanged(state);
					}
				});

			}
		});
		Communication.getInstance().setOnTransferResultListener(new Communication.OnTransferResultListener() {

			@Override
			public void onTransferFinish(final int result,final String msg) {
				ui.runOnUi(new Runnable() {
					@Override
					public void run() {
						DefaultTransactionController.this.handleReversalTransferResult(ui,
								result, msg, reversalTransaction, reversalContext, invoker);
					}
				});
			}
		});
		// The counter starts at 0 before each reversal send, so the result handler can count
		// attempts with countReversalTimes and compare them with hasNextReversal.
		resetReversalTimes();
		// 静默通讯状态
		ui.onCommunicationStateChanged(16711682);
		// 冲正交易是否自动增加流水号由配置决定
		boolean autoIncreaseTraceNo = "true".equals(reversalContext.getAttribute("autoIncreaseTraceNo"));
		transfer(reversalTransaction, reversalContext,
				true,false,
				autoIncreaseTraceNo);
	}

	/**
	 * 重置冲正次数
	 */
	protected void resetReversalTimes() {
		String times = transactionContext.getPersistenceValue("reversalTimes");
		// The write and sync are skipped when the value is already "0"; a missing value is not "0"
		// and gets written.
		if(!"0".equals(times)){
			transactionContext.setPersistenceValue("reversalTimes", "0");
			transactionContext.syncPersistenceValues();
		}
	}

	protected int countReversalTimes() {
		// Increments and persists at once; for example a stored "1" becomes "2" and 2 is returned.
		int newTimes = getReversalTimes() + 1;
		transactionContext.setPersistenceValue("reversalTimes", String.valueOf(newTimes));
		transactionContext.syncPersistenceValues();
		return newTimes;
	}

	protected boolean hasNextReversal() {
		// For example, with a maximum of 3, a count of 2 gives true and a count of 3 gives false.
		return getMaxReversalTimes() > getReversalTimes();
	}

	protected final int getMaxReversalTimes(){
		// Both getters parse persisted strings with Integer.parseInt, so a missing or non-numeric
		// value throws NumberFormatException.
		return Integer.parseInt(transactionContext.getPersistenceValue("reversalMaxTimes"));
	}

	protected final int getReversalTimes(){
		return Integer.parseInt(transactionContext.getPersistenceValue("reversalTimes"));
	}

	/**
	 * 由各Activity或子类在需要冲正的地方调用,以保存当前交易的冲正数据用于后续的冲正。
	 */
	@Override
	public void saveReversalData() {
		if(reversalHandler == null){
			Log.i(TAG, "--- current trans has no reversal ---");
		} else {
			reversalHandler.saveReversalData(transactionContext);
		}
	}

	@Override
	public void clearReversalData() {
		// Uses the same exact-"false" rule as isReversalEnabledInThisTransaction, and resets the
		// counter before clearing and syncing the stored reversal data.
		if(!"false".equals(transactionContext.getAttribute("reversalEnabled"))){
			resetReversalTimes();
			transactionContext.clearReversalData();
			transactionContext.syncReversalData();
		}
	}

	protected abstract void handleReversalTransferResult(UIController ui, int result,
			String msg, Transaction reversalTransaction,
			TransactionContext reversalContext, NextStepInvoker invoker);

	protected abstract void handleTransferResult(UIController ui, int result, String msg,
			Transaction currentTrans,
			TransactionContext transactionContext, NextStepInvoker invoker);

	@Override
	public boolean saveRecord() {
		// Delegates with a null handler name; what that selects depends on getRecordHandlerByName.
		return saveRecord(null);
	}

	@Override
	protected void setLastError(String error) {
		// prepareReversal reads this context value "error" when a reversal fails.
		transactionContext.setValue("error", error);
	}

	protected String getDescription(String responseCode){
		String desc = app.getCodeDescription(responseCode);
		// For example, code "00" with description "X" gives "00 X"; with no description the result
		// is null, not the bare code.
		return desc == null?null:responseCode+" "+desc;
	}
	@Override
	public boolean saveOfflineRecord(){
		// Offline records are not saved by default; EMVTransactionController overrides this.
		return false;
	}

	@Override
	public boolean saveRecord(String handlerName) {
		RecordHandler r = transaction.getRecordHandlerByName(handlerName);
		// A missing handler counts as success, so transactions without a record step continue.
		if(r==null){
			return true;
		}
		boolean b = r.saveRecord(transactionContext);

		if(!b){
			// A failed save is reported to the subclass before false is returned.
			onRecordSaveFail(handlerName, transactionContext);
		}
		return b;
	}

	protected abstract void onRecordSaveFail(String handlerName, TransactionContext context);


}
