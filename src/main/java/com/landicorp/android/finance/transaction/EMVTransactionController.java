/*
 * Extends the default flow for transactions that may carry a PBOC object. The start hooks capture
 * that object and whether the context marks the exchange as inside the EMV process, and that flag
 * sends each transfer result to either the EMV or the normal handler. Before the parent's reversal
 * check, pending EMV scripts are uploaded as a silent transaction, with a retry budget taken from
 * the maximum reversal count. The TLV and category helpers read the PBOC object, so they need a
 * start that found one.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.app.FinanceApplication;

/**
 * 支持EMV脚本上送的控制器.
 */
public abstract class EMVTransactionController extends
		DefaultTransactionController {
	/**
	 * 具有尝试执行性质的接口。可将如过一次动作失败后再进行尝试，之到最大重试次数抵达为止。
	 *
	 */
	public interface RetryHandler{
		/**
		 * 进行下一次尝试
		 * @return 返回当前的执行次数。
		 */
		int retry();
		/**
		 * @return 是否有下一次尝试的机会
		 */
		boolean hasNextRetry();
		/**
		 * @return 返回当前的执行次数
		 */
		int getCurrentTimes();
	}

	/**
	 * These copies are separate from the parent's private fields and are filled by the start
	 * hooks; saveReversalTLV and saveResultTLV write to this transactionContext.
	 */
	private TransactionContext transactionContext;
	private UIController ui;
	private Transaction transaction;
	private String scriptUploadTransName;
	private PBOCTransaction pboc;
	/**
	 * True only when a PBOC object exists and the context value isInEmvProcess is exactly "true".
	 */
	private boolean isInEmvTransaction;


	public String getScriptUploadTransName() {
		return scriptUploadTransName;
	}
	public void setScriptUploadTransName(String scriptUploadTransName) {
		this.scriptUploadTransName = scriptUploadTransName;
	}

	@Override
	protected void onPrepareToStart(FinanceApplication app,
			Transaction currentTransaction,
			TransactionContext transactionContext, UIController ui) {
		this.pboc = transactionContext.getPBOCTransaction();
		this.isInEmvTransaction = pboc != null && "true".equals(transactionContext.getValue("isInEmvProcess"));
		this.transactionContext = transactionContext;
		this.transaction = currentTransaction;
		this.ui = ui;
	}

	@Override
	protected void onOfflineStart(FinanceApplication app,
			Transaction currentTransaction,
			TransactionContext transactionContext, UIController ui) {
		this.pboc = transactionContext.getPBOCTransaction();
		this.isInEmvTransaction = pboc !=null && "true".equals(transactionContext.getValue("isInEmvProcess"));
		this.transactionContext = app.getTransactionContext();
		this.transaction = currentTransaction;
		this.ui = ui;
	}

	@Override
	protected final void handleTransferResult(UIController ui, int resultCode, String msg,
			Transaction currentTrans, TransactionContext transactionContext,NextStepInvoker invoker) {
		// The flag is fixed at start, so every result of this run goes to the same handler.
		if(isInEmvTransaction()){
			handleEMVTransferResult(ui,resultCode,msg,currentTrans,transactionContext,invoker);
		} else {
			handleNormalTransferResult(ui,resultCode,msg,currentTrans,transactionContext,invoker);
		}
	}

	/**
	 * 判断当前交易是否在EMV流程中
	 *
	 * @return 当前交易是否在EMV流程中
	 */
	protected boolean isInEmvTransaction() {
		return isInEmvTransaction;
	}

	protected abstract void handleEMVTransferResult(UIController ui, int result,
			String msg, Transaction currentTrans,
			TransactionContext transactionContext, NextStepInvoker invoker);

	protected abstract void handleNormalTransferResult(UIController ui, int result,
			String msg, Transaction currentTrans,
			TransactionContext transactionContext, NextStepInvoker invoker);

	/**
	 * 联机数据处理（二次授权）。qPBOC交易只判断两个结果值是否均为0。
	 * @return 处理结果，0表示成功
	 */
	protected int onlineDataProcess(byte resultState, byte result,
			String msg, StringBuilder transmitData) {
		int code;
		// In the qPBOC case the code is decided here: 0 only when both bytes are 0x00, so result
		// 0x00 with resultState 0x05 gives 1. Otherwise a prompt is chosen by card type byte (0x00
		// gets the first text, any other value the second) and the PBOC object computes the code.
		if(pboc.isUseQPBOC() ){
			code = result==(byte)0x00 && resultState == (byte)0x00?0:1;
		} else {
			if (pboc.getCardType() == (byte) 0x00) {
				ui.showInfo("处理中，请勿拔卡!");
			} else {
				ui.showInfo("处理中，请勿移卡!");
			}
			code = pboc.onlineDataProcess(resultState, result,msg,
					transmitData);
		}
		return code;
	}

	@Override
	protected void onBeforeTransfering(final FinanceApplication app,
			final UIController ui, final NextStepInvoker invokeListener) {
		// The parent's reversal check runs only after the script upload calls its invoker, so the
		// order is script upload, reversal, main transfer.
		uploadScript(app, ui, new NextStepInvoker() {

			@Override
			public void invoke() {
				EMVTransactionController.super.onBeforeTransfering(app, ui, invokeListener);
			}
		});
	}

	protected abstract boolean hasEMVScript(FinanceApplication app);

	/**
	 * 判断当前交易是否允许上送脚本。
	 *
	 * @return 是否需要上送脚本
	 */
	protected boolean isUploadScriptEnabledInThisTransaction() {
		return !"false".equals(getAttribute("uploadScriptEnabled"));
	}

	protected void uploadScript(FinanceApplication app, UIController ui, NextStepInvoker invoker){
		// An upload needs both a pending script and the attribute uploadScriptEnabled not set to
		// exactly "false".
		if(hasEMVScript(app) && isUploadScriptEnabledInThisTransaction()){
			ui.showInfo("正在上送脚本通知......");
			// 静默通讯状态
			ui.onCommunicationStateChanged(16711682);
			new SilenceTransactionHandler(getScriptUploadTransName()) {
				// The retry budget is the persisted maximum reversal count at creation; with 3,
				// retry can run three times, returning 1, 2 and 3, after which hasNextRetry is
				// false.
				private int maxTimes = getMaxReversalTimes();
				private int currentTimes = 0;

				@Override
				public void onTransferFinish(final int result,final String msg) {
					handleScriptTransferResult(new RetryHandler() {

						@Override
						public int retry(){
							maxTimes--;
							currentTimes ++;
							restart();
							return currentTimes;
						}

						@Override
						public boolean hasNextRetry() {
							return maxTimes > 0;
						}

						@Override
						public int getCurrentTimes() {
							return currentTimes;
						}
					},ui, result,msg,getTransaction(),getContext(),invoker);
				}

				@Override
				public void restart() {
					// Listeners are registered again before each retry, which then starts with the
					// same flags as the first attempt.
					registerListener();
					start(true, false, false);
				}
			}.start(true, false, false);
		} else {
			// With no script or uploads disabled, the flow continues at once.
			invoker.invoke();
		}
	}

	/**
	 * 上送脚本结果处理
	 *
	 * @param retryHandler
	 * @param result
	 *            脚本上送结果
	 * @param msg
	 *            错误消息
	 * @param scriptUploadTrans
	 *            脚本上送交易
	 * @param scriptUploadContext
	 *            脚本上送上下文
	 * @param invoker 下一个流程对象
	 */
	protected abstract void handleScriptTransferResult(RetryHandler retryHandler, UIController ui, int result,
			String msg, Transaction scriptUploadTrans,
			TransactionContext scriptUploadContext, NextStepInvoker invoker);

	/**
	 * 手动保存冲正TLV数据。建议在每笔交易在交易逻辑中断进行保存。
	 * @param dataName
	 * @return 是否有冲正数据被保存
	 */
	protected boolean saveReversalTLV(String dataName) {
		// When the PBOC object has no reversal TLV, nothing is stored and false is returned;
		// otherwise the data is stored under dataName and synced at once.
		String reversalTLV = pboc.getReversalTLV();
		if (reversalTLV != null) {
			transactionContext.setReversalData(dataName,reversalTLV);
			transactionContext.syncReversalData();
			return true;
		}
		return false;
	}

	/**
	 * 将交易结果TLV数据保存到指定名称的值中
	 */
	public void saveResultTLV(String dataName) {
		// Stored as a plain context value under dataName, not as reversal data.
		this.transactionContext.setValue(dataName, pboc.getResultTLV());
	}

	public String getReversalTLV() {
		return pboc.getReversalTLV();
	}

	public String getResultTLV() {
		return pboc.getResultTLV();
	}

	protected boolean isPurchesType() {
		// The three category checks compare against 0x01, 0x03 and 0x02 respectively.
		return pboc.getTransCategory() == 0x01;
	}

	protected boolean isQueryType(){
		return pboc.getTransCategory() == 0x03;
	}

	protected boolean isECLoadType() {
		return pboc.getTransCategory() == 0x02;
	}

	@Override
	public boolean saveOfflineRecord() {
		// Offline records use the handler named by getOfflineRecordHandlerName, "offline" unless a
		// subclass overrides it.
		return saveRecord(getOfflineRecordHandlerName());
	}

	protected String getOfflineRecordHandlerName(){
		return "offline";
	}

}
