/*
 * Base application that loads config/application.xml from the assets, opens three persisted
 * settings stores (reversal, application and communication), runs subclass hooks for first run,
 * devices, communication and runtime values, and then clones and runs transactions.
 * Initialization, either blocking or split across a background thread and a handler, must finish
 * first, because every config-based getter and transaction method dereferences config, which is
 * null until then. The current transaction and context, the pinpad, the in-memory runtime map and
 * the three settings stores are shared with every transaction context this class creates.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionConfigLoader;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用程序配置
 */
public abstract class FinanceApplication extends Application implements
		FileOpenHelper {
	
	public FinanceApplication() {
	}
	
	public void onCreate() {
		System.out.println ("FinanceApplication --- created : object - "+this.toString());
		super.onCreate();
	}

	/**
	 * File names for the SyncedSettings stores: the reversal store is always opened on the
	 * application itself, while the app and comm stores are opened on the context from
	 * getSettingsContext.
	 */
	public static final String REVERSAL_SETTING_FILENAME = "reversal.dat"; 
	public static final String COMMU_SETTING_FILENAME = "commSetting.dat";
	public static final String APP_SETTING_FILENAME = "appconfig.dat";
	private SyncedSettings reversalData;
	private SyncedSettings commSettings;
	private SyncedSettings appSettings;
	private Transaction currentTransaction;
	private TransactionContext transactionContext;
	private Pinpad pinpad;
	private int kapId;
	
	/**
	 * Values kept only in memory for this process; the same map object is handed to each context
	 * built by createTransactionContext.
	 */
	private Map<String, String> runtimeValues = new HashMap<String, String>();

	/** 获取当前程序版本号 */
	protected abstract String getCurrentVersion();

	/**
	 * Null until an initApplication variant loads it; getDatabaseManager, loadTransaction,
	 * createTransaction and the other config readers need it set.
	 */
	private ApplicationConfig config;

	/**
	 * Context on which the app and comm settings files are opened; it returns the application
	 * itself.
	 */
	private Context getSettingsContext() throws PackageManager.NameNotFoundException {
		return this;
	}

	/**
	 * 创建同步设置对象
	 * @param packageName	包名
	 * @param settingName	设置文件名
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public SyncedSettings createSyncedSettings(String packageName, String settingName) throws PackageManager.NameNotFoundException {
		// CONTEXT_IGNORE_SECURITY lets the settings file of another package be opened;
		// createPackageContext throws NameNotFoundException when that package is not installed.
		return new SyncedSettings(createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY), settingName);
	}
	
	/**
	 * 初始化应用程序
	 */
	public boolean initApplication() {
		// Repeat calls return true without reloading anything.
		if (isInited) return true;
		ApplicationConfigLoader loader = new ApplicationConfigLoader();
		try {
			// The loader reads through this FileOpenHelper, so included files resolve against the
			// assets via openRelativeInputFile and getRelativeFile.
			config = loader.load(this, "config/application.xml", this);
		} catch (ParserException e2) {
			// Shows a short message, then rethrows so the caller still sees the parse failure.
			Toast.makeText(this, "配置加载错误[" + e2.getMessage() + "]", Toast.LENGTH_SHORT).show();
			throw e2;
		}

		try {
			Context context = getSettingsContext();
			if (context == null) return false;
			reversalData = new SyncedSettings(this, REVERSAL_SETTING_FILENAME);
			appSettings = new SyncedSettings(context, 
					APP_SETTING_FILENAME);
			commSettings = new SyncedSettings(context, COMMU_SETTING_FILENAME);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}

		String VERSION = getCurrentVersion();
		boolean isNewVersion = true;
		// Example: stored "1.0" and current "1.1" gives isNewVersion and firstRun both true;
		// matching versions with no isFirstRunning value gives firstRun true only; only a matching
		// version plus a stored isFirstRunning skips first-run work.
		if (VERSION.equals(appSettings.getValue("version"))) {
			isNewVersion = false;
		}
		boolean firstRun = isNewVersion || appSettings.getValue("isFirstRunning") == null;
		
		// Hooks run in this order: first-run setup, devices, communication. The new version is
		// written to memory after the hooks, and since isNewVersion implies firstRun, that write
		// is always followed by the syncs below.
		if (firstRun) onFirstRun(isNewVersion);
		onInitDevices(firstRun);
		onInitCommunication(commSettings);
		if (isNewVersion) setApplicationParameter("version", VERSION);
		if (firstRun) {
			syncCommunicationParameters();
			syncApplicationParameters();
		}
		onInitRuntimeValues();
		
		// Set only after every hook returns, so an exception in a hook leaves it false and the
		// next call repeats the whole sequence.
		isInited = true;
		return true;
	}

	/**
	 * 首次执行
	 * @param isUpdated
	 */
	protected abstract void onFirstRun(boolean isUpdated);
	
	protected abstract void onInitCommunication(SyncedSettings boardSettings);

	protected abstract void onInitDevices(boolean isFirstRun);
	
	protected abstract void onInitRuntimeValues();
	
	/**
	 * 异步初始化
	 * @param afterInit
	 * @return
	 */
	public boolean initApplication(final Runnable afterInit) {
		// Shortcut that creates a fresh PausableHandler for the second phase.
		return initApplication(new PausableHandler(), afterInit);
	}
	
	public boolean initApplication(final PausableHandler handler, final Runnable afterInit) {
		// Already initialised: afterInit runs at once on the calling thread and true is returned.
		if (isInited) {
			afterInit.run();
			return true;
		}
		
		final Context context;
		try {
			context = getSettingsContext();
			if (context == null) return false;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
				
		// One Runnable that runs twice. The first call, on this new thread, loads the config and
		// opens the settings, then posts itself to the handler. The second call, on the handler's
		// thread, repeats the version and first-run logic of the blocking variant and then calls
		// afterInit.
		new Thread() {
			int stepNo = 0;
			@Override
			public void run() {
				stepNo++;
				if (stepNo == 1) {
					ApplicationConfigLoader loader = new ApplicationConfigLoader();
					try {
						config = loader.load(FinanceApplication.this, "config/application.xml", FinanceApplication.this);
					} catch (ParserException e2) {
						// The exception leaves the background thread, so the second phase is never
						// posted and afterInit never runs; no message is shown here.
						throw e2;
					}
					
					reversalData = new SyncedSettings(FinanceApplication.this, REVERSAL_SETTING_FILENAME);
					appSettings = new SyncedSettings(context, 
							APP_SETTING_FILENAME);
					commSettings = new SyncedSettings(context, COMMU_SETTING_FILENAME);
					handler.post(this);
				} else {
					String VERSION = getCurrentVersion();
					boolean isNewVersion = true;
					if (VERSION.equals(appSettings.getValue("version"))) {
						isNewVersion = false;
					}
					boolean firstRun = isNewVersion || appSettings.getValue("isFirstRunning") == null;
					
					if (firstRun) {
						FinanceApplication.this.onFirstRun(isNewVersion);
					}
					FinanceApplication.this.onInitDevices(firstRun);
					onInitCommunication(commSettings);
					if (isNewVersion) setApplicationParameter("version", VERSION);
					if (firstRun) {
						syncCommunicationParameters();
						syncApplicationParameters();
					}
					onInitRuntimeValues();
					isInited = true;
					afterInit.run();
				}
			}
		}.start();
		// False means initialization is still in progress; afterInit signals completion.
		return false;
	}
	
	private boolean isInited = false;
	public Transaction loadTransaction(InputStream inputStream) {
		TransactionConfigLoader transactionLoader = new TransactionConfigLoader();
		// The transaction set from the loaded config lets the parsed transaction refer to
		// definitions declared there.
		return transactionLoader.loadTransaction(inputStream, config.getTransactionSet());
	}
	
	public boolean isInited() {
		return isInited;
	}
	
	public TransactionContext getTransactionContext() {
		return transactionContext;
	}
	
	public void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}
	
	public Transaction getCurrentTransaction() {
		return currentTransaction;
	}

	public void setCurrentTransaction(Transaction currentTransaction) {
		this.currentTransaction = currentTransaction;
	}

	public DatabaseManager getDatabaseManager() {
		return config.getDatabaseManager();
	}

	public PrinterTemplateManager getPrinterTemplateManager() {
		return config.getPrinterTemplateManager();
	}
	
	public String getCodeDescription(String code) {
		CodeDescriptor desc = config.getCodeDescriptor();
		// With no descriptor configured, every code maps to null.
		return desc == null ? null : desc.descript(code);
	}
	
	@Override
	public InputStream openInputFile(String name) {
		// Returns null when the asset cannot be opened; the IOException is only printed.
		InputStream is = null;
		try {
			is = new BufferedInputStream(getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();	
		}
		
		return is;
	}
	
	@Override
	public boolean isRelative(String name) {
		// Every name counts as relative, so callers go through openRelativeInputFile.
		return true;
	}
	
	@Override
	public InputStream openRelativeInputFile(String basePathFileName,
			String relPathFileName) {
		return openInputFile(getRelativeFile(basePathFileName, relPathFileName));
	}

	/**
	 * Resolves against the base file's folder. Example: base "config/application.xml" with
	 * "trans/sale.xml" gives "config/trans/sale.xml"; base "config/" gives the same; a rel
	 * starting with "/", a null base, or a base with no "/" leaves rel unchanged.
	 */
	private String getRelativeFile(String basePathFileName,
			String relPathFileName) {
		String relPath = relPathFileName;
		if (basePathFileName != null && !relPathFileName.startsWith("/")) {
    		if (basePathFileName.endsWith("/")) {
    			relPath = basePathFileName + relPathFileName;
    		} else {
    			int idx = basePathFileName.lastIndexOf('/');
    			if (idx > -1) {
    				relPath = basePathFileName.substring(0, idx) + "/" + relPathFileName;
    			}
    		}
		} else {
			relPath = relPathFileName;
		}
		return relPath;
	}
	
	@Override
	public List<String> listDir(String basePathFileName, String relPathFileName) {
		List<String> list = null;
		try {
			// An IOException leaves the result null; on success Arrays.asList gives a fixed-size
			// list.
			list = Arrays.asList(getAssets().list(getRelativeFile(basePathFileName, relPathFileName)));
		} catch (IOException e) {
		}
		return list;
	}

	/**
	 * 配置应用程序通讯参数（在当前内存中设置值）
	 * @param key	键
	 * @param value	值
	 */
	public void setCommunicationParameter(String key, String value) {
		// Changes stay in memory until syncCommunicationParameters is called.
		commSettings.setValue(key, value);
	}
	
	/**
	 * 获取应用程序通讯参数
	 * @param name	参数名
	 * @return
	 */
	public String getCommunicationParameter(String name) {
		return commSettings.getValue(name);
	}
	
	/**
	 * 立即同步
	 */
	public void syncCommunicationParameters() {
		commSettings.sync();
	}
	
	/**
	 * 应用参数配置（在当前内存中设置值）
	 * @param key	键
	 * @param value	值
	 */
	public void setApplicationParameter(String key, String value) {
		// Changes stay in memory until syncApplicationParameters is called.
		appSettings.setValue(key, value);
	}

	/**
	 * 获取应用程序配置值
	 * @param key	键
	 * @return
	 */
	public String getApplicationParameter(String key) {
		return appSettings.getValue(key);
	}
	
	/**
	 * 立即同步
	 */
	public void syncApplicationParameters() {
		appSettings.sync();
	}

	/**
	 * 应用参数配置（在当前内存中设置值）
	 * 用于不需要持久化的值，或者要自己管理同步的值。
	 * @param key	键
	 * @param value	值
	 */
	public void setGlobalValue(String key, String value) {
		runtimeValues.put(key, value);
	}

	/**
	 * 获取应用程序配置值，这个函数的值是与实例相关联的。
	 * 即程序关闭后将会丢失。
	 * @param key	键
	 * @return
	 */
	public String getGlobalValue(String key) {
		return runtimeValues.get(key);
	}
	
	public void setCurrentPinpad(String name) {
		// The previous pinpad is closed before a new one is opened with the current kapId, so
		// setKapId must come first or kapId stays 0.
		if (pinpad != null) {
			pinpad.close();
		}
		
		pinpad = new Pinpad(kapId, name);
	}
	
	public Pinpad getCurrentPinpad() {
		return pinpad;
	}

	/** 清除冲补帐数据 */
	public void clearReversalData() {
		// Clearing only changes memory; the sync persists the empty state.
		reversalData.clear();
		reversalData.sync();
	}

	/** 创建交易上下文对象 */
	public DefaultTransactionContext createTransactionContext(Activity parentActivity, Activity uiActivity) {
		// The context holds this application's settings objects and the pinpad reference current
		// at creation time; a later setCurrentPinpad does not reach contexts already built.
		DefaultTransactionContext ctx = new DefaultTransactionContext(
				reversalData, appSettings, commSettings, parentActivity, uiActivity,
				config.getPrinterTemplateManager(),
				config.getDatabaseManager(),
				config.getCodeDescriptor());
		
		ctx.setPinpad(pinpad);
		ctx.setGlobalSettings(runtimeValues);
		return ctx;
	}

	public void setKapId(int kapId) {
		this.kapId = kapId;
	}

	public boolean isReversalDataEmpty() {
		return reversalData.isEmpty();
	}

	/**
	 * 创建交易对象。
	 * @param transName	交易名称（见配置文件）
	 * @return
	 */
	public Transaction createTransaction(String transName) {
		Transaction trans;
		try {
			// Cloning gives each run its own copy of the configured transaction. A name that is
			// not found, or a config that is still null, raises a NullPointerException that
			// becomes this IllegalArgumentException, so the method never returns null.
			trans = config.getTransactionSet().findTransaction(transName).clone();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("###Transaction name[" + transName + "] not found! Please check \ntransaction xml config has contains this name!" + "###");
		}
		// Subclass hook runs on the clone before it is handed back or executed.
		onTransactionCreate(trans);
		return trans;
	}
	
	/**
	 * 交易创建时回调
	 */
	protected abstract void onTransactionCreate(Transaction transaction);
	
	/**
	 * 执行指定交易
	 * @param transName	交易名称（见配置文件）
	 * @param parentActivity	堆栈Activity
	 */
	public void executeTransaction(String transName, Activity parentActivity) {
		executeTransaction(transName, parentActivity, null, null);
	}

	/**
	 * 执行指定交易
	 * @param transName	交易名称（见配置文件）
	 * @param parentActivity	堆栈Activity
	 * @param context	指定交易上下文
	 * @param onTransactionFinishListener	结束回调接听器
	 */
	public void executeTransaction(String transName, Activity parentActivity, DefaultTransactionContext context, Transaction.OnTransactionFinishListener onTransactionFinishListener) {
		Transaction transaction = createTransaction(transName);
		if (transaction == null) {
			Log.w("FinanceApplication", "transaction not fount [" + transName + "]");
			return;
		}
		
		executeTransaction(parentActivity, transaction, context, onTransactionFinishListener);
	}

	/**
	 * 执行指定交易
	 * @param transName	交易名称（见配置文件）
	 * @param parentActivity	堆栈Activity
	 * @param context	指定交易上下文
	 * @param onTransactionFinishListener	结束回调接听器
	 * @param onBeforeTransactionFinishListener	结束时回调接听器
	 */
	public void executeTransaction(String transName, Activity parentActivity, DefaultTransactionContext context, Transaction.OnTransactionFinishListener onTransactionFinishListener, Transaction.OnBeforeTransactionFinishListener onBeforeTransactionFinishListener) {
		Transaction transaction = createTransaction(transName);
		if (transaction == null) {
			Log.w("FinanceApplication", "transaction not fount [" + transName + "]");
			return;
		}
		
		executeTransaction(parentActivity, transaction, context, onTransactionFinishListener, onBeforeTransactionFinishListener);
	}
	
	/**
	 * 执行指定交易
	 * @param parentActivity	堆栈Activity
	 * @param transaction 		指定交易对象
	 * @param context	指定交易上下文
	 * @param onTransactionFinishListener	结束回调接听器
	 */
	public void executeTransaction(Activity parentActivity, Transaction transaction, DefaultTransactionContext context, Transaction.OnTransactionFinishListener onTransactionFinishListener) {
		executeTransaction(parentActivity, transaction, context, onTransactionFinishListener, null);
	}
		
	/**
	 * 执行指定交易
	 * @param parentActivity	堆栈Activity
	 * @param transaction		指定交易对象
	 * @param context	指定交易上下文
	 * @param onTransactionFinishListener	结束回调接听器
	 * @param onBeforeTransactionFinishListener	结束时回调接听器
	 */
	public void executeTransaction(Activity parentActivity, Transaction transaction, DefaultTransactionContext context, final Transaction.OnTransactionFinishListener onTransactionFinishListener, Transaction.OnBeforeTransactionFinishListener onBeforeTransactionFinishListener) {
		// The previous transaction and context are saved so a nested run restores them: if A
		// starts B, A's context becomes current again when B finishes.
		final TransactionContext oldContext = getTransactionContext();
		final Transaction oldTransaction = getCurrentTransaction();
		
		Transaction tran = transaction;
		if (tran == null) {
			Log.w("FinanceApplication", "transaction is null");
			return;
		}
		
		// Without a given context, parentActivity serves as both the parent and the UI activity.
		if (context == null) {
			context = createTransactionContext(parentActivity, parentActivity);
		}
		
		setTransactionContext(context);
		setCurrentTransaction(tran);
		tran.setOnBeforeFinishListener(onBeforeTransactionFinishListener);
		// The caller's listener runs first and the restore after it, so an exception thrown by
		// that listener skips the restore.
		tran.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
			public void onTransactionFinish(String finalResult) {
				if (onTransactionFinishListener != null) onTransactionFinishListener.onTransactionFinish(finalResult);
				
				setTransactionContext(oldContext);
				setCurrentTransaction(oldTransaction);
			}
		});
		// Runs only after the listeners and the current transaction/context are set, so a finish
		// callback always finds state to restore.
		tran.execute(context);
	}
	
	/**
	 * 将配置参数导入到应用数据库中
	 * @param tableName	表名
	 */
	public boolean exportParametersToTable(String tableName) {
		DatabaseManager mgr = getDatabaseManager();
		// Locking the manager serializes exports that share the same DatabaseManager.
		synchronized (mgr) {
			// A table the manager already knows blocks the export, and false is returned without
			// touching the database.
			if (mgr.getTable(tableName) == null) {
				SQLiteDatabase db = mgr.getInnerDB();
				
				// count(0) yields a single row; isExists follows the last row read.
				Cursor cur = db.rawQuery("select count(0) from sqlite_master where type = 'table' and tbl_name = ?", new String[] { tableName });
				boolean isExists = false;
				while (cur.moveToNext()) {
					if (cur.getInt(0) > 0) {
						isExists = true;
					} else {
						isExists = false;
					}
				}
				cur.close();
				if (isExists) {
					// Any existing table with this name is dropped and recreated, leaving exactly
					// one row.
					db.execSQL("drop table " + tableName);
				}
				
				db.execSQL("create table " + tableName + "(app, comm)");
				
				SQLiteStatement stmt = db.compileStatement("insert into " + tableName + "(app, comm) values(?,?)");
				try {
					// Each column holds the current in-memory state of its settings store,
					// including values not yet synced.
					stmt.bindBlob(1, appSettings.exportSettings());
					stmt.bindBlob(2, commSettings.exportSettings());
					stmt.execute();
				} finally {
					stmt.close();
				}
				
				return true;
			}
		}
		
		return false;
	}
}
