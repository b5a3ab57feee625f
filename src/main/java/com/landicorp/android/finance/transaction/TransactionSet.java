package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * The transactions of one application and area, by name; a later one of the same name replaces
 * the earlier.
 */
public class TransactionSet {
	private String application;
	private String area;
	private String controller;
	private Map<String, Transaction> transactions = new HashMap<String, Transaction>();

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getController() {
		return controller;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public void saveTransaction(Transaction transaction) {
		transactions.put(transaction.getName(), transaction);
	}

	/** The template of the named transaction, or null. */
	public Transaction findTransaction(String name) {
		return transactions.get(name);
	}
}
