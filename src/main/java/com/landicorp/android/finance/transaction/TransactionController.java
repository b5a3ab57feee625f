package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.app.FinanceApplication;

/**
 * Drives the online and offline part of a transaction. Implementations are created by reflection
 * from the transaction's controller attribute and need a public no-arg constructor.
 */
public interface TransactionController {
	public void startOnlineTransaction(FinanceApplication app, UIController ui);
	public void startOfflineTransaction(FinanceApplication app, UIController ui);
	public void saveReversalData();
	public void clearReversalData();
	public boolean saveRecord();
	public boolean saveOfflineRecord();
	public boolean saveRecord(String handlerName);

	/**
	 * What a controller asks of the screen that runs it.
	 */
	public interface UIController {
		/** Waits for a key; the handler gets 0 on the UI's own timeout and -1 when there is no UI. */
		public void waitKey(int timeout, KeyHandler handler);
		public void showInfo(String text);
		public void runOnUi(Runnable run);
		public void onCommunicationStateChanged(int state);
		public void onCommunicationFinish(int result, String msg);
		public void finishStep(String result);
		public void confirm(ConfirmHandler handler);
		public void request(int requestCode, RequestHandler handler);
	}

	public interface KeyHandler {
		/** Returns true when the wait is over. */
		public boolean input(int keyCode);
	}

	public interface ConfirmHandler {
		public void confirm();
	}

	public interface RequestHandler {
		public void finish(int code);
	}
}
