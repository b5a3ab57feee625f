/*
 * Sets the adjust and upload flags on transaction records found by trace, and saves adjusted
 * transactions as offline records. Each public method first calls grantParameters on this object,
 * then reads the trace and amount fields. saveAdjustRecord starts an offline transaction whose
 * controller answers key and confirm prompts at once. Inside one database transaction it then
 * removes the replaced record for an offline adjustment and saves the new record. FakeUI repeats
 * that controller behaviour as a named class.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.util.ToastUtil;

public class SaveAdjustRecord {

	/**
	 * Both table names are transaction_data, so the plain and offline methods act on the same
	 * records.
	 */
	private String table = "transaction_data";
	private String offlineTable = "transaction_data";
	
	/**
	 * Trace of the record that DeleteOfflineAdjust deletes; only saveAdjustRecord assigns it, and
	 * only for an offline adjustment.
	 */
	private String mTrace;
	private String amount;
	private String trace;
	private String tradeName;
	
//调整后，把离线表中对应的记录调整标志置位为"@",并修改交易金额
	public String adjustUpdateOfflineRecord(TransactionContext context) {
		context.grantParameters(this);
		// grantParameters must run first: trace and amount are assigned nowhere else in this
		// class.
		DatabaseTable mTable = context.getDBManager().getTable(offlineTable);
		DBRecord mRecord = mTable.findRecordById(trace);
		
  	// The "@" mark and the new amount go out in one modifyRecord call.
  	mRecord.set("adjust", "@");//已调整
  	mRecord.set("amount", amount);
  	mTable.modifyRecord(mRecord);
  	return "success";
}
//调整前，把离线表中对应的记录调整标志置位为"*",不能修改交易金额，调整后才修改交易金额
	public String adjustUpdateRecord(TransactionContext context) {
		context.grantParameters(this);
		// Only the "*" flag is written here; the amount stays until adjustUpdateOfflineRecord
		// marks "@".
		DatabaseTable mTable = context.getDBManager().getTable(table);
		DBRecord mRecord = mTable.findRecordById(trace);
		
		mRecord.set("adjust", "*");//准备调整
		mTable.modifyRecord(mRecord);
		return "success";
	}
	
	
	
//	更新离线表中的ic卡状态为已经上送
	public String uploadIccUpdateOfflineRecord(TransactionContext context) {
		context.grantParameters(this);
		DatabaseTable mTable = context.getDBManager().getTable(offlineTable);
		DBRecord mRecord = mTable.findRecordById(trace);
		
		mRecord.set("upload", "*");//已上送
		mTable.modifyRecord(mRecord);
		return "success";
	}
	
//调整前，把离线表中对应的记录调整标志置位为"*",不能修改交易金额，调整后才修改交易金额
	public String offlineAdjust(TransactionContext context) {
		context.grantParameters(this);
		DatabaseTable mTable = context.getDBManager().getTable(table);
		// Same steps as adjustUpdateRecord: the record is flagged "*" and its amount is left
		// unchanged.
		DBRecord mRecord = mTable.findRecordById(trace);
		
		mRecord.set("adjust", "*");//准备调整
		mTable.modifyRecord(mRecord);
		return "success";
	}
	
	/**
	 * Deletes the record whose id is the outer mTrace, so it has an effect only after
	 * saveAdjustRecord has set mTrace; its own table field hides the outer one of the same name.
	 */
	class DeleteOfflineAdjust extends RecordTrigger{
		private String table = "transaction_data";
		@Override
		public boolean execute(DataManager dm) {
			DatabaseTable mTable = dm.getDBManager().getTable(table);
			mTable.deleteRecord(mTrace);
			return true;
		}
	}
	
	/**
	 * For an offline adjustment ("@"), deletes the old record and takes over its trace,
	 * relabelling the transaction as offline settlement. In every case the record is then saved
	 * through an offline transaction driven by a UI that never waits for the user. The delete and
	 * the save commit together, so a failed save keeps the old record.
	 */
	public String saveAdjustRecord(final TransactionContext context){
	    	
		context.grantParameters(this);
		//此处要判断是联机调整还是离线调整,根据调整标志，@：离线，其他：联机
		final boolean offlineAdjust = null != context.getValue("adjustStatus") && context.getValue("adjustStatus").equals("@");
		if(offlineAdjust){
			// Must be set before the DB transaction below, where DeleteOfflineAdjust reads mTrace;
			// the new record reuses the old trace.
			mTrace = context.getValue("oldRecord.trace");
			context.setValue("trace", mTrace);
			context.setValue("trans.name", "离线结算");
			context.setValue("trans.engname", "OFFLINE");
		}
		
		// 以离线事务保存记录
		context.getController().startOfflineTransaction(
				(FinanceApplication) context.getTopActivity()
						.getApplication(), new TransactionController.UIController() {
					@Override
					public void waitKey(int time, TransactionController.KeyHandler input) {
						// Answers at once with key -1, so the offline transaction never blocks
						// waiting for a key.
						input.input(-1);
					}

					@Override
					public void showInfo(String info) {
						ToastUtil.toast(info);
					}

					@Override
					public void runOnUi(Runnable r) {
						// Runs the task on the calling thread instead of posting it to a UI
						// thread.
						r.run();
					}

					@Override
					public void onCommunicationStateChanged(int state) {

					}

					@Override
					public void onCommunicationFinish(int result, String info) {

					}

					@Override
					public void finishStep(String info) {

					}

					@Override
					public void confirm(TransactionController.ConfirmHandler handler) {
						// Every confirmation is accepted without asking.
						handler.confirm();
					}

					@Override
					public void request(int requestCode, TransactionController.RequestHandler handler) {

					}
				});
		if(!context.getDBManager().startDBTransaction(new DatabaseManager.DBTransaction() {
			@Override
			public boolean excute() {
				if(offlineAdjust){
					// The context is passed as the DataManager; the boolean the delete returns is
					// ignored.
					new DeleteOfflineAdjust().execute(context);
				}
				// Only saveOfflineRecord's result decides whether startDBTransaction reports
				// success.
				return context.getController().saveOfflineRecord();
			}
		})){
	    		// A false result from the DB transaction ends the step with this error message and
	    		// "error".
	    		context.setValue("error", "写流水故障,交易失败!");
	    		return "error"; 
		}
		return "success";
	}
	/**
	 * A non-interactive controller: keys answer -1, confirmations pass, info becomes a toast, and
	 * tasks run on the caller's thread.
	 */
	class FakeUI implements TransactionController.UIController{
		@Override
		public void runOnUi(Runnable r) {
			r.run();
		}

		@Override
		public void onCommunicationFinish(int errorNumber, String message) {
			
		}

		@Override
		public void onCommunicationStateChanged(int state) {
			
		}

		@Override
		public void waitKey(int keyIndex, TransactionController.KeyHandler handler) {
			handler.input(-1);
		}

		@Override
		public void finishStep(String output) {
			
		}

		@Override
		public void confirm(TransactionController.ConfirmHandler handler) {
			handler.confirm();
		}

		@Override
		public void showInfo(String info) {
			ToastUtil.toast(info);
		}

		@Override
		public void request(int requestCode, TransactionController.RequestHandler handler) {
			
		}
		
	}
}
