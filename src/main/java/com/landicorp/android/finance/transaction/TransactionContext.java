package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

import java.util.Map;

/**
 * The data and environment that a running transaction and its steps see.
 */
public interface TransactionContext extends DataManager {
	public Activity getHomeActivity();
	public Activity getBaseActivity();
	public Activity getTopActivity();
	public PausableHandler getMainHandler();
	public PrinterTemplateManager getPrinterTemplateManager();

	/** Finishes the current UI step from its activity. */
	public void finishUIStep(Activity currentActivity, String result);
	public void reset();

	/** The current step's evaluated parameters. */
	public String getParameter(String key);
	/** The transaction's evaluated root attributes. */
	public String getAttribute(String key);
	public Map<String, String> getAllParameters();
	public void grantParameters(Object args);
	public void grantParameters(Class<?> clazz, Object args);

	/** Writes the value to the request packet under the current step's field. */
	public void saveFieldValue(String value);

	public ISO8583Packet getPacket();
	public ISO8583Packet getResponsePacket();
	public Packet getBasePacket();
	public Packet getBaseResponsePacket();

	public BaseConnectionFactory<?> getConnectionFactory();
	public Pinpad getPinpad();
	public PBOCTransaction getPBOCTransaction();
	public TransactionController getController();

	public boolean registerUI(Activity activity);
	public boolean isUIActive(Activity activity);
}
