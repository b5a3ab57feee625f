/*
 * Holds four parts of an application's setup (printer templates, database, transaction set, code
 * descriptor) as plain fields, each with a getter and a setter that assign directly, with no check
 * or copy, so each getter returns the object last set, or null before that.
 */
package com.landicorp.android.finance.app;

import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

/**
 * What ApplicationConfigLoader read from application.xml; a part the file does not name stays null.
 */
class ApplicationConfig {
	private PrinterTemplateManager printerTemplateManager;
	private DatabaseManager databaseManager;
	/**
	 * Looked up by name through findTransaction; a later transaction saved under the same name
	 * replaces the earlier.
	 */
	private TransactionSet transactionSet;
	private CodeDescriptor codeDescriptor;

	public PrinterTemplateManager getPrinterTemplateManager() {
		return printerTemplateManager;
	}

	public void setPrinterTemplateManager(PrinterTemplateManager printerTemplateManager) {
		this.printerTemplateManager = printerTemplateManager;
	}

	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public TransactionSet getTransactionSet() {
		return transactionSet;
	}

	/**
	 * Replaces the whole set; transactions in the previous set are not merged in.
	 */
	public void setTransactionSet(TransactionSet transactionSet) {
		this.transactionSet = transactionSet;
	}

	public CodeDescriptor getCodeDescriptor() {
		return codeDescriptor;
	}

	public void setCodeDescriptor(CodeDescriptor codeDescriptor) {
		this.codeDescriptor = codeDescriptor;
	}
}
