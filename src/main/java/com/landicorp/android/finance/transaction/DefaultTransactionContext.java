/*
 * Holds the state that one transaction flow shares across its steps: step parameters and
 * attributes, scratch values, a request and a response packet built by the default PacketFactory,
 * persistent, reversal and communication settings, and the stack of activities owned by UI steps.
 * The flow driver sets the step with setCurrentStep, setParameters and setAttributes before the
 * step runs. A UI step's activity then calls registerUI when shown and finishUIStep when done;
 * both are matched against the current step index and an id built from the activity. Settings,
 * managers and the global map are shared by reference with any silent context made by
 * newContextForSilenceTransaction, while values, parameters and packets belong to each context.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;
import android.os.Looper;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.UIStep;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 默认的交易上下文实现类
 */
public class DefaultTransactionContext implements TransactionContext {
	private static String TAG = "DefaultTransactionContext";
	/**
	 * 步骤参数和交易过程中的变量值
	 */
	private Map<String, String> params, values = new HashMap<String, String>();
	/** 步骤的属性和设置属性值 */
	private Map<String, String> attrs;
	/** 交易的栈 */
	private ActivityStack activityStack;
	/** 交易过程中产生的数据 */
	private Packet basePacket, baseResponsePacket;
	/**
	 * These are the same objects as basePacket and baseResponsePacket, cast to ISO8583Packet; each
	 * stays null when the factory returns another Packet type.
	 */
	private ISO8583Packet packet, responsePacket;
	/** 交易的参数 */
	private SyncedSettings reversalData, persistenceData, commParams;
	/** 全局设置和全局引擎接口 */
	private Map<String, String> global;
	private BaseConnectionFactory<?> connectionFactory;
	private Pinpad pinpad;
	private PBOCTransaction pbocTransaction;
	/** 是否为静默交易 */
	private boolean isForSilence = false;
	/** 交易控制器 */
	private TransactionController controller;
	/** 主线程handler */
	private PausableHandler mainHandler = new PausableHandler();
	/** 交易挂靠的父Activity和栈底Activity */
	private Activity homeActivity, baseActivity;
	private CodeDescriptor descriptor;
	/** 当前所在的步骤 */
	private TransactionStep currentStep;
	/** 上一条保存的交易记录 */
	private DBRecord lastRecord;
	/** 应用名称和交易要素 */
	private String applicationName, area;
	/** 一些管理器 */
	private DatabaseManager dbManager;
	private PrinterTemplateManager prtManager;

	/**
	 * Leaves every field except values and mainHandler unset; newContextForSilenceTransaction uses
	 * it and then fills the fields in itself.
	 */
	protected DefaultTransactionContext() {
	}
	
	public DefaultTransactionContext(SyncedSettings reversal,
			SyncedSettings persistenceData, SyncedSettings commParams,
			Activity homeActivity, Activity baseActivity,
			PrinterTemplateManager prtManager,
			DatabaseManager dbManager, CodeDescriptor descriptor) {
		// The fields are assigned before initPackets is called because the packet factory reads
		// this context's persistenceData and commParams; activityStack, params, global and the
		// other optional parts stay null until their setters run.
		this.homeActivity = homeActivity;
		this.baseActivity = baseActivity;
		this.commParams = commParams;
		this.reversalData = reversal;
		this.persistenceData = persistenceData;
		this.prtManager = prtManager;
		this.dbManager = dbManager;
		this.descriptor = descriptor;
		// 创建报文工厂，并且创建报文
		initPackets(this);
	}

	/** 设置主线程handler */
	public void setMainHandler(PausableHandler mainHandler) {
		this.mainHandler = mainHandler;
	}
	/** 封装创建报文、读取报文的过程 */
	private void initPackets(DefaultTransactionContext context) {
		// The context argument supplies the settings the packets are built from;
		// newContextForSilenceTransaction passes the source context, whose settings objects are
		// the same ones the copy holds.
		PacketFactory factory = PacketFactory.getDefaultFactory();
		basePacket = factory.createPacket(context.persistenceData, context.commParams);
		baseResponsePacket = factory.createResponsePacket(context.persistenceData, context.commParams);
		if (basePacket instanceof ISO8583Packet){
			packet = (ISO8583Packet) basePacket;
		}
		if (baseResponsePacket instanceof ISO8583Packet){
			responsePacket = (ISO8583Packet) baseResponsePacket;
		}
	}
	/** 设置当前所在的交易的堆栈 */
	public void setActivityStack(ActivityStack activityStack) {
		this.activityStack = activityStack;
	}
	/** 设置当前运行的步骤 */
	public void setCurrentStep(TransactionStep currentStep, boolean isJustNext) {
		this.currentStep = currentStep;
		// When the move is not a plain step forward (isJustNext is false), the new step's index is
		// passed to the stack so it can drop activities that no longer belong to the flow.
		if (activityStack != null && !isJustNext)
			activityStack.finishUselessActivity(currentStep.getIndex());
	}
	/** 设置当前步骤的参数 */
	public void setParameters(Map<String, String> params) {
		this.params = params;
	}
	/** 设置当前步骤的属性 */
	public void setAttributes(Map<String, String> attrs) {
		this.attrs = attrs;
	}
	// ===================================================== 以下为接口函数的操作

	/** 从交易挂靠的父Activity */
	@Override
	public Activity getHomeActivity() {
		return this.homeActivity;
	}

	/** 从交易堆栈的栈底Activity */
	@Override
	public Activity getBaseActivity() {
		return this.baseActivity;
	}

	/** 获得交易的顶级Activity */
	@Override
	public Activity getTopActivity() {
		// Falls back to the stack-bottom activity when no UI step activity has been registered;
		// activityStack must already be set.
		return activityStack.isEmpty() ? baseActivity : activityStack.peek().getActivity();
	}

	/** 获得用来创建交易流程的主线程的mainHandler */
	@Override
	public PausableHandler getMainHandler() {
		return mainHandler;
	}
	/** 设置交易过程中的信息 */
	@Override
	public void setValue(String name, String value) {
		values.put(name, value);
	}
	/** 获取交易过程中的信息 */
	@Override
	public String getValue(String name) {
		return values.get(name);
	}
	/** 移除使用过的信息 */
	@Override
	public String removeValue(String name) {
		return values.remove(name);
	}
	/** 清除所有的交易过程中的信息 */
	@Override
	public void clearValues() {
		values.clear();
	}
	/** 重置值 */
	@Override
	public void reset() {
		// 若是静默交易，则不能清除参数
		if (!isForSilence) {
			// Clearing params empties the very map handed to setParameters, so any other holder of
			// that map sees it emptied too.
			clearValues();
			if (params != null)
				params.clear();
			this.basePacket.clear();
			this.baseResponsePacket.clear();
		}
	}

	/** 获得交易参数中指定步骤的参数 */
	@Override
	public String getParameter(String name) {
		return params.get(name);
	}

	/** 获得所有的步骤参数 */
	@Override
	public Map<String, String> getAllParameters() {
		return params;
	}

	/** 获得步骤的属性 */
	@Override
	public String getAttribute(String name) {
		// Unlike getParameter, this tolerates attributes never having been set and returns null.
		return (attrs == null) ? null : attrs.get(name);
	}

	/**
	 * 结束当前步骤,设置当前步骤返回的值
	 * 
	 * @param activity
	 *            当前步骤拥有的Activity
	 * @param value
	 *            步骤的返回值
	 */
	@Override
	public void finishUIStep(Activity activity, String value) {
		// The checks run in order: main thread, UI step, non-empty stack, then the top entry must
		// match both the current step index and this activity's id. For example, if a step-3
		// activity finishes late after the flow has moved to step 4, the top index is 4 and an
		// IllegalStateException is thrown before the step's finish is reached.
		if (Looper.getMainLooper() != Looper.myLooper())
			throw new IllegalStateException("error process : show run in main looper!");
		if (!(currentStep instanceof UIStep))
			throw new IllegalStateException("error process : finishUIStep - current step is not ui step");
		String id = getActivityId(activity);
		if (activityStack.isEmpty())
			throw new IllegalStateException("error process : finishUIStep - empty stack, src [" + id + "]");
		ActivityWrapper act = activityStack.peek();
		if (act.getIndex() != currentStep.getIndex() || !act.getId().equals(id))
			throw new IllegalStateException("error process : finishUIStep - cur [" + act.getId() + "] src [" + id + "]");
		((UIStep) currentStep).finish(activity, value);
	}

	/** 设置交易报文域的值 */
	@Override
	public void saveFieldValue(String data) {
		// Writes into basePacket under the current step's field name; a step with no field name
		// only logs, and the data is dropped.
		String field = currentStep.getFieldName();
		if (field != null) {
			basePacket.setData(field, data);
		} else {
			Log.d(TAG, "------- this step has no field name -------");
		}
	}

	/** 设置交易参数到传进来的对象中，别的类可通过自身的对象访问交易的参数 */
	@Override
	public void grantParameters(Object object) {
		grantParameters(object.getClass(), object);
	}
	/** 
	 * 设置交易参数到传进来的对象中，别的类可通过自身的对象访问交易的参数
	 * @param objectClazz 类的Class，可以访问父类
	 * @param object 类的对象
	 */
	@Override
	public void grantParameters(Class<?> objectClazz, Object object) {
		// Each non-null parameter is written into the member of the same name on object through
		// DataFactory; passing objectClazz lets a caller target a superclass's members. With no
		// parameters set, nothing is written.
		if (params != null) {
			for (Map.Entry<String, String> kv : params.entrySet()) {
				if (kv.getValue() != null) {
					grantFieldValue(objectClazz, object, kv.getKey(),
							kv.getValue());
				}
			}
		}
	}

	/** 获取交易参数信息 且设置类对象的成员 */
	private void grantFieldValue(Class<?> clazz, Object object, String name,
			String val) {
		DataFactory.setMemberValue(clazz,object, name, val);
	}

	/** 设置持久化参数值 */
	@Override
	public void setPersistenceValue(String name, String value) {
		persistenceData.setValue(name, value);
	}

	/** 读取持久化参数值 */
	@Override
	public String getPersistenceValue(String name) {
		return persistenceData.getValue(name);
	}

	/** 移除持久化参数值 */
	@Override
	public String removePersistenceValue(String name) {
		// The value is read before removal so the caller gets back the old value.
		String val = getPersistenceValue(name);
		persistenceData.remove(name);
		return val;
	}

	/** 清除持久化参数值 */
	@Override
	public void clearPersistenceValues() {
		persistenceData.clear();
	}

	/** 同步持久化参数值 */
	@Override
	public void syncPersistenceValues() {
		persistenceData.sync();
	}

	/** 读取冲正数据值 */
	@Override
	public String getReversalData(String name) {
		return reversalData.getValue(name);
	}

	/** 设置冲正数据值 */
	@Override
	public void setReversalData(String name, String value) {
		reversalData.setValue(name, value);
	}

	/** 清除冲正数据值 */
	@Override
	public void clearReversalData() {
		reversalData.clear();
	}

	/** 同步冲正数据值 */
	@Override
	public void syncReversalData() {
		reversalData.sync();
	}

	/** 获得基础的交易报文类 */
	@Override
	public Packet getBasePacket() {
		return basePacket;
	}

	/** 获得基础的交易响应报文类 */
	@Override
	public Packet getBaseResponsePacket() {
		return baseResponsePacket;
	}

	/** 获得域的值 */
	@Override
	public String getField(String field) {
		return basePacket.getData(field);
	}

	/** 获得响应域的值 */
	@Override
	public String getResponseField(String field) {
		return baseResponsePacket.getData(field);
	}

	/**
	 * 保存交易信息和存入数据库
	 * 
	 * @param table
	 *            指定的表名
	 * @param dbr
	 *            需要存入的记录
	 */
	@Override
	public boolean saveRecord(String table, DBRecord dbr) {
		// Clearing first means a failed table lookup leaves no stale current record. A null table
		// name selects the default table. The record becomes current before addRecord runs, so it
		// stays current even if addRecord returns false.
		lastRecord = null;
		DatabaseTable dbt;
		if (table == null) {
			dbt = this.dbManager.getDefaultTable();
		} else {
			dbt = this.dbManager.getTable(table);
		}
		if (dbt == null)
			return false;
		lastRecord = dbr;
		return dbt.addRecord(dbr);
	}

	/** 获得当前的记录 */
	@Override
	public DBRecord getCurrentRecord() {
		return lastRecord;
	}

	/** 设置当前的记录 */
	@Override
	public void setCurrentRecord(DBRecord record) {
		lastRecord = record;
	}

	/** 获得ISO8583交易报文 */
	@Override
	public ISO8583Packet getPacket() {
		return packet;
	}

	/** 获得ISO8583响应报文 */
	@Override
	public ISO8583Packet getResponsePacket() {
		return responsePacket;
	}

	// ================================================ 以下为自己定义的操作
	/**
	 * 为静默交易新建一个DefaultTransactionContext对象
	 * @return 静默交易的交易对象
	 */
	public DefaultTransactionContext newContextForSilenceTransaction() {
		// The copy shares settings, managers, activities, handler and the global map by reference,
		// but activityStack, controller, PBOC transaction, parameters, attributes, current step,
		// application name and area stay null until set on it. isForSilence makes reset leave its
		// values and packets in place, and initPackets gives it its own packets, so the silent
		// flow does not write into the caller's packets.
		DefaultTransactionContext context = new DefaultTransactionContext();
		context.global = global;
		context.reversalData = this.reversalData;
		context.persistenceData = this.persistenceData;
		context.pinpad = this.pinpad;
		context.dbManager = this.dbManager;
		context.prtManager = this.prtManager;
		context.connectionFactory = this.connectionFactory;
		context.homeActivity = this.homeActivity;
		context.baseActivity = this.baseActivity;
		context.descriptor = this.descriptor;
		context.commParams = this.commParams;
		context.mainHandler = this.mainHandler;
		context.isForSilence = true;
		context.initPackets(this);
		return context;
	}
	/**获得数据库管理类*/
	@Override
	public DatabaseManager getDBManager() {
		return this.dbManager;
	}
	/**获得打印模版管理类*/
	@Override
	public PrinterTemplateManager getPrinterTemplateManager() {
		return this.prtManager;
	}
	/**获得凭证号*/
	@Override
	public String getTraceNo() {
		return persistenceData.getValue("traceNo");
	}
	/** 递增流水号并返回，跳过0 */
	@Override
	public String increaseTraceNo() {
		// The stored trace number is incremented by FieldTypeUtil; if the result parses as 0 it is
		// incremented once more, so this method never stores zero. The value is synced at once so
		// the new number is kept before it is used. A non-numeric result makes parseInt throw
		// NumberFormatException.
		String trace = persistenceData.getValue("traceNo");
		trace = FieldTypeUtil.increaseValue(trace);
		if (Integer.parseInt(trace) == 0){
			trace = FieldTypeUtil.increaseValue(trace);
		}
		persistenceData.setValue("traceNo", trace);
		persistenceData.sync();
		return trace;
	}

	// --------- 以下为全局设置与引擎获取 ---------
	@Override
	public void setGlobalValue(String name, String value) {
		// global is null until setGlobalSettings runs or a silent context copies it, so the three
		// global methods need that call first.
		global.put(name, value);
	}

	@Override
	public String getGlobalValue(String name) {
		return global.get(name);
	}

	@Override
	public String removeGlobalValue(String name) {
		return global.remove(name);
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * 设置报文域的应用名字
	 * @param applicationName 应用程序的名字
	 */
	public void setApplicationName(String applicationName) {
		// The name is pushed into the packets only when they are ISO8583Packets; other packet
		// types just keep it in this field.
		this.applicationName = applicationName;
		if (this.packet != null) {
			this.packet.setApplicationName(applicationName);
		}
		if (this.responsePacket != null) {
			this.responsePacket.setApplicationName(applicationName);
		}
	}

	public String getArea() {
		return area;
	}
	/**
	 * 设置报文的交易要素
	 * @param area 交易要素
	 */
	public void setArea(String area) {
		// As with the application name, only ISO8583 packets receive the area.
		this.area = area;
		if (this.packet != null) {
			this.packet.setArea(area);
		}
		if (this.responsePacket != null) {
			this.responsePacket.setArea(area);
		}
	}

	public void setPinpad(Pinpad pinpad) {
		this.pinpad = pinpad;
	}

	public void setGlobalSettings(Map<String, String> global) {
		this.global = global;
	}

	@Override
	public Pinpad getPinpad() {
		return this.pinpad;
	}

	@Override
	public BaseConnectionFactory<?> getConnectionFactory() {
		return this.connectionFactory;
	}

	public void setConnectionFactory(BaseConnectionFactory<?> factory) {
		this.connectionFactory = factory;
	}

	@Override
	public PBOCTransaction getPBOCTransaction() {
		return this.pbocTransaction;
	}

	public void setPBOCTransaction(PBOCTransaction pt) {
		pbocTransaction = pt;
	}

	@Override
	public TransactionController getController() {
		return controller;

	}

	/** 设置TransactionController对象 */
	public void setController(TransactionController controller) {
		this.controller = controller;
	}

	// ---------------- 以下为区域添加的函数 -------------------
	/** 获得区域的值 */
	@Override
	public String getAreaValue(String area, String name) {
		// Only the area named "comm" is handled; any other area returns null here and is ignored
		// by setAreaValue. A null area throws NullPointerException from equals.
		if (area.equals("comm") && commParams != null) {
			return commParams.getValue(name);
		}
		return null;
	}

	/** 设置区域的值 */
	@Override
	public void setAreaValue(String area, String name, String value) {
		if (area.equals("comm") && commParams != null) {
			commParams.setValue(name, value);
		}
	}

	/** 同步区域的值 */
	@Override
	public void syncAreaValues(String area) {
		if (area.equals("comm"))
			commParams.sync();
	}

	/**获得代码对应的描述*/
	@Override
	public String getCodeDescription(String code) {
		return descriptor.descript(code);
	}

	// ---------------- 以下为UI界面更新的函数 -------------------
	/** 设置当前的界面以及动画效果 */
	@Override
	public boolean registerUI(Activity activity) {
		// Throws when the current step is not a UI step, or when this activity's id is already
		// anywhere on the stack. If the top entry already belongs to the current step index,
		// nothing is pushed and false is returned. Otherwise the activity is pushed with the step
		// index, its id and the step's animation, and true is returned.
		if (!(currentStep instanceof UIStep))
			throw new IllegalStateException(
					"error process : registerUI - current step is not ui step - "
							+ activity.toString() + " - "
							+ currentStep.getIndex());
		String id = getActivityId(activity);
		Iterator<ActivityWrapper> iterator = activityStack.iterator();
		while (iterator.hasNext()) {
			ActivityWrapper act = iterator.next();
			if (act.getId().equals(id))
				throw new IllegalStateException(
						"error process : registerUI - act[" + id + "]");
		}
		if (!activityStack.isEmpty()
				&& activityStack.peek().getIndex() == currentStep.getIndex())
			return false;
		activityStack.push(new ActivityWrapper(currentStep.getIndex(), id,
				activity, ((UIStep) currentStep).getAnimation()));
		return true;
	}
	/** 获取Id */
	private String getActivityId(Activity activity) {
		// The id has the form pid:class:hashCode, so two live instances of the same activity class
		// normally get different ids, and an activity from another process never matches.
		return new StringBuilder(String.valueOf(android.os.Process.myPid()))
				.append(":").append(activity.getClass().toString()).append(":")
				.append(activity.hashCode()).toString();
	}
	/** 查找当前UI是否激活 */
	@Override
	public boolean isUIActive(Activity activity) {
		// Returns true only when the current step is a UI step, the stack top belongs to that step
		// and the top's id matches this activity; unlike finishUIStep, a mismatch yields false
		// instead of throwing.
		boolean active = false;
		if (currentStep instanceof UIStep && !activityStack.isEmpty()) {
			ActivityWrapper act = activityStack.peek();
			if (act.getIndex() == currentStep.getIndex()) {
				String id = getActivityId(activity);
				active = act.getId().equals(id);
			}
		}
		return active;
	}
}
