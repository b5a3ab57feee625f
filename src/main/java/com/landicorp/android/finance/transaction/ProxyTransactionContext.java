/*
 * Forwards every TransactionContext call unchanged to the context given to the constructor and
 * adds no behaviour of its own. A subclass can override single methods to change one part of a
 * context while sharing the rest, including values, persisted and reversal data, packets, devices
 * and activities. Writes made through this class land in the wrapped context, so both objects see
 * the same state.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

import java.util.Map;

/**
 * <pre>
 * 交易代理上下文代理类，如有需要可以反转交易维护一个交易上下文
 * </pre>
 */
public class ProxyTransactionContext implements TransactionContext {

	/**
	 * Not checked for null; a null context makes every forwarded call throw NullPointerException.
	 */
	private TransactionContext context;
	public ProxyTransactionContext(TransactionContext context) {
		super();
		this.context = context;
	}

	@Override
	public void setValue(String key, String value) {
		// Per-transaction values are held by the wrapped context, so a value set here is visible
		// through the original.
		context.setValue(key, value);
	}

	@Override
	public String getValue(String key) {
		return context.getValue(key);
	}

	@Override
	public String removeValue(String key) {
		return context.removeValue(key);
	}

	@Override
	public void clearValues() {
		context.clearValues();
	}

	@Override
	public void setPersistenceValue(String key, String value) {
		// DefaultTransactionController pairs each persistent change with syncPersistenceValues,
		// and that sync is forwarded as well.
		context.setPersistenceValue(key, value);
	}

	@Override
	public String getPersistenceValue(String key) {
		return context.getPersistenceValue(key);
	}

	@Override
	public String removePersistenceValue(String key) {
		return context.removePersistenceValue(key);
	}

	@Override
	public void clearPersistenceValues() {
		context.clearPersistenceValues();
	}

	@Override
	public void syncPersistenceValues() {
		context.syncPersistenceValues();
	}

	@Override
	public void setGlobalValue(String key, String value) {
		context.setGlobalValue(key, value);
	}

	@Override
	public String getGlobalValue(String key) {
		return context.getGlobalValue(key);
	}

	@Override
	public String removeGlobalValue(String key) {
		return context.removeGlobalValue(key);
	}

	@Override
	public String getReversalData(String defaultReversalName) {
		return context.getReversalData(defaultReversalName);
	}

	@Override
	public void setReversalData(String defaultReversalName, String data) {
		// Reversal data is likewise followed by syncReversalData at the callers shown.
		context.setReversalData(defaultReversalName,data);
	}

	@Override
	public void clearReversalData() {
		context.clearReversalData();
	}

	@Override
	public void syncReversalData() {
		context.syncReversalData();
	}

	@Override
	public String getField(String fieldName) {
		return context.getField(fieldName);
	}

	@Override
	public String getResponseField(String field) {
		return context.getResponseField(field);
	}

	@Override
	public String getTraceNo() {
		return context.getTraceNo();
	}

	@Override
	public String increaseTraceNo() {
		// The trace number is increased in the wrapped context, so the count is shared with every
		// other user of that context.
		return context.increaseTraceNo();
	}

	@Override
	public DatabaseManager getDBManager() {
		return context.getDBManager();
	}

	@Override
	public boolean saveRecord(String str, DBRecord record) {
		// Records and the current record are held by the wrapped context.
		return context.saveRecord(str, record);
	}

	@Override
	public DBRecord getCurrentRecord() {
		return context.getCurrentRecord();
	}

	@Override
	public String getAreaValue(String areaName, String key) {
		return context.getAreaValue(areaName, key);
	}

	@Override
	public void setAreaValue(String areaName,String key,String value) {
		context.setAreaValue(areaName,key, value);
	}

	@Override
	public void syncAreaValues(String areaName) {
		context.syncAreaValues(areaName);
	}

	@Override
	public Activity getHomeActivity() {
		return context.getHomeActivity();
	}

	@Override
	public Activity getBaseActivity() {
		return context.getBaseActivity();
	}

	@Override
	public Activity getTopActivity() {
		return context.getTopActivity();
	}

	@Override
	public PausableHandler getMainHandler() {
		return context.getMainHandler();
	}

	@Override
	public PrinterTemplateManager getPrinterTemplateManager() {
		return context.getPrinterTemplateManager();
	}

	@Override
	public void finishUIStep(Activity currentActivity, String code) {
		// UI step completion is forwarded with the same activity and result code.
		context.finishUIStep(currentActivity,code);
	}

	@Override
	public void reset() {
		context.reset();
	}

	@Override
	public String getParameter(String key) {
		return context.getParameter(key);
	}

	@Override
	public String getAttribute(String key) {
		return context.getAttribute(key);
	}

	@Override
	public Map<String, String> getAllParameters() {
		return context.getAllParameters();
	}

	@Override
	public void grantParameters(Object args) {
		// Each overload forwards to the matching overload, so the class argument is passed through
		// unchanged.
		context.grantParameters(args);
	}

	@Override
	public void grantParameters(Class<?> clazz,Object args) {
		context.grantParameters(clazz,args);
	}

	@Override
	public void saveFieldValue(String bitString) {
		context.saveFieldValue(bitString);
	}

	@Override
	public ISO8583Packet getPacket() {
		return context.getPacket();
	}

	@Override
	public ISO8583Packet getResponsePacket() {
		return context.getResponsePacket();
	}

	@Override
	public BaseConnectionFactory<?> getConnectionFactory() {
		return context.getConnectionFactory();
	}

	@Override
	public Pinpad getPinpad() {
		return context.getPinpad();
	}

	@Override
	public PBOCTransaction getPBOCTransaction() {
		// EMVTransactionController reads the PBOC object through this method, so a proxy exposes
		// the wrapped context's PBOC object.
		return context.getPBOCTransaction();
	}

	@Override
	public TransactionController getController() {
		// Returns the wrapped context's controller, not one tied to the proxy.
		return context.getController();
	}

	@Override
	public String getCodeDescription(String s) {
		return context.getCodeDescription(s);
	}

	@Override
	public void setCurrentRecord(DBRecord r) {
		context.setCurrentRecord(r);
	}

	@Override
	public boolean registerUI(Activity activity) {
		return context.registerUI(activity);
	}

	@Override
	public boolean isUIActive(Activity activity) {
		return context.isUIActive(activity);
	}

	@Override
	public Packet getBasePacket() {
		return context.getBasePacket();
	}

	@Override
	public Packet getBaseResponsePacket() {
		return context.getBaseResponsePacket();
	}

}
