/*
 * Sets up a payment terminal application on a framework base class. Lifecycle hooks record whether
 * this is a first run, seed runtime globals, load EMV AID, public key, card BIN and script data,
 * and wire up toasts, beeps and logging. A first run is detected when the stored "isFirstRunning"
 * parameter is absent. initParameterOnFirstRun writes that parameter through onInitOtherParameter,
 * so later starts find it. updateParametersFromFile copies keyed values, with per-key defaults,
 * into application and communication parameters, then resyncs them and reopens the pinpad.
 * initCommunication clears the in-memory first-run flag, and each new transaction gets a
 * connection factory bound to the current pinpad.
 */
package com.landicorp.android.unionpay;

import com.landicorp.android.eptandapi.file.ParameterFile;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptandapi.pboc.PublicKeyParameterManager;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.android.unionpay.connection.UnionPayConnectionFactory;
import com.landicorp.android.unionpay.data.EmvScriptManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.HostRequireHandler;
import com.landicorp.android.unionpay.util.LogMsgHandler;
import com.landicorp.android.unionpay.util.ToastUtil;
import com.landicorp.pinpad.IntWraper;

/**
 * Overrides the base application's hooks and adds three public steps, initParameterOnFirstRun,
 * initCommunication and updateParametersFromFile, for callers to run in order.
 */
public class UnionPayApplication extends FinanceApplication {
	
    /**
     * Single version string reported by getCurrentVersion and written both as the "gbszVerNoYL"
     * application parameter and the "app_ver" communication parameter.
     */
    private static String VERSION = "320001";

	/**
	 * Filled only by onInitCommunication and consumed by initCommunication; it stays null until
	 * that hook has run.
	 */
	private SyncedSettings   commSettings;

	/**
	 * In-memory first-run flag, kept apart from the stored "isFirstRunning" parameter; set by
	 * onFirstRun and cleared by initCommunication.
	 */
	private boolean isFirstRunning = false;
	
	@Override
	protected void onFirstRun(boolean old) {
		// Within this class the stored "isFirstRunning" parameter is written only by
		// onInitOtherParameter, so null here means the first-run defaults have not yet been
		// stored.
		if (getApplicationParameter("isFirstRunning") == null)
			isFirstRunning = true;
		else
			isFirstRunning = false;
		
		// Written on every call, whether or not this is a first run, so the stored version always
		// follows VERSION.
		setApplicationParameter("gbszVerNoYL", VERSION);
	}

	@Override
    protected void onInitRuntimeValues()
    {
       // Runtime globals start with operator "01" and a logged-out state on every start; they are
       // not persisted parameters.
       setGlobalValue("operator.username", "01");
       setGlobalValue("operator.password", "0000");
       setGlobalValue("isLogin", "false");
       
       new ApplicationAnimationManager();
       // getFileStreamPath resolves each name inside the app's private files directory, so the EMV
       // managers are handed absolute paths there.
       AidParameterManager.getInstance().init(getFileStreamPath("aid.dat").getAbsolutePath());
       PublicKeyParameterManager.getInstance().init(getFileStreamPath("capkey.dat").getAbsolutePath());
       CardBinManager.getInstance().init(getFileStreamPath("cardbin.dat").getAbsolutePath());
       // The script manager is backed by the "emv_script" database table rather than a file.
       EmvScriptManager.getInstance().init(getDatabaseManager().getTable("emv_script"));
       // HostRequireHandler receives this application instance.
       HostRequireHandler.getInstance().init(this);
    }
	
	/**
	 * Seeds the fixed defaults and flags a full parameter update with one download retry. Each
	 * call adds the six operator records to the operator table again.
	 */
	public void initParameterOnFirstRun(){
		onInitOtherParameter();
		setApplicationParameter("downloadRetryTimes","1");
		setApplicationParameter("needUpdateAllParam", "true");
	}
	

	/**
	 * Initialises communication with the settings captured by onInitCommunication, puts the pinpad
	 * into work mode, then pushes both parameter sets out.
	 */
	public void initCommunication() {
		setCommunicationParameter("app_ver", VERSION);
		Communication.getInstance().init(this, commSettings);
		Communication.getInstance().setOnlyPreDialForModem(true);
		initPinpad();
		
		// Once cleared here, updateParametersFromFile loads only when a parameter file exists.
		// First-run defaults without a file therefore load only if that method runs before this
		// one.
		if(isFirstRun())
			isFirstRunning = false;
		
		// Sync runs after initPinpad, so parameters read from the pinpad setup and the version set
		// above go out together.
		syncCommunicationParameters();
		syncApplicationParameters();
	}
	
	public  boolean isFirstRun()
	{
		return isFirstRunning;
	}
	/**
	 * Installs toast and beep helpers, then routes Log output through LogMsgHandler. The handler
	 * is initialised before Log is pointed at it.
	 */
	@Override
    protected void onInitDevices(boolean isFirstRun)
	{
		ToastUtil.init(this);
		BeepSound.getInstance().init(this);
		Log.setLogLevel(1);
		LogMsgHandler.getInstance().init(this);
		Log.setMessageHandler(LogMsgHandler.getInstance());
	}
	
	/**
	 * 初始化密码设备
	 */
	private void initPinpad()
	{
		// "pinpad.type" is written by loadAllParameters as "COM_EPP" or "IPP"; a missing value
		// falls back to "IPP".
		String pinpadType = (String)getApplicationParameter("pinpad.type");
		if(null == pinpadType)
		{
			pinpadType = "IPP";
		}
		
		//对kap进行设置
		if(pinpadType.equals("IPP")){
			// The KAP id follows the type: 2 for "IPP", 0 for any other value such as "COM_EPP".
			setKapId(2);
		}else{
			setKapId(0);
		}
		
		//对密码设备进行初始化
		setCurrentPinpad(pinpadType);
		// The pinpad is opened only for this check and closed again below, so a transaction never
		// inherits an open handle from here.
		Pinpad pinpad = getCurrentPinpad();
		pinpad.open();
		IntWraper mode = new IntWraper();
		// getKapMode fills mode through the IntWraper. Only when that read succeeds is the mode
		// tested, and the pinpad is switched to work mode only if it is not already there.
		if(pinpad.getKapMode(mode)){
			if(!pinpad.isWorkMode(mode)){
				pinpad.switchToWorkMode();
			}
		}else {
			// When the mode cannot be read, the pinpad's last error is logged and no switch is
			// attempted.
			Log.i("onInitDevices", pinpad.getErrorDescription(pinpad.getLastError()));
		}
		pinpad.close();
	}

	@Override
    protected void onInitCommunication(SyncedSettings s)
    {
       // Kept for initCommunication, which passes it to Communication.
       this.commSettings   = s;
    }

	@Override
	public String getCurrentVersion() {
		return VERSION;
	}
	
	/**
	 * 重载交易创建消息通知 ，将连接加入到交易中
	 */
	@Override
	protected void onTransactionCreate(Transaction t)
	{
		// The factory captures the pinpad current at creation time, so a later initPinpad
		// switching type affects only transactions created afterwards.
		t.setConnectionFactory(
				new UnionPayConnectionFactory(getCurrentPinpad()));
	}
	
	/**
	 * 从参数文件中更新参数
	 */
	public void updateParametersFromFile() {
		// Both constructor arguments identify the parameter file and are used as given.
		ParameterFile paramFile = new ParameterFile(
				"D086UCUPylAND","parafile");

		// Loads when the file exists, or while the in-memory first-run flag is still set; in that
		// case every value comes from the defaults in loadAllParameters.
		if(paramFile.isExists() 
				|| isFirstRun()){ // 首次运行时即使没有参数文件也加载默认参数
			System.out.println("========================================reloadParameters===================================================");
			// Both parameter sets are synced right after loading so the new values take effect
			// before the pinpad is reinitialised.
			loadAllParameters(paramFile);
			syncApplicationParameters();
			syncCommunicationParameters();

			// 初始化pinpad
			initPinpad();
		}
	}
	/**
	 * 加载所有参数
	 * @param paramFile
	 */
	private void loadAllParameters(ParameterFile paramFile) {
		// Each setting reads one file key; the second argument is the default used when the file
		// has no value. Boolean flags are stored as the strings "true" or "false".
		setApplicationParameter("merchantId",
				paramFile.getString("01000001", "123456789012345"));
		setApplicationParameter("terminalId",
				paramFile.getString("01000005", "12345678"));
		setApplicationParameter("merchantName",
				paramFile.getString("01000002", "银联测试商户"));
		setApplicationParameter("merchantNameEn",
				paramFile.getString("01000003", "UnionPay"));
		setApplicationParameter("dlmName",
				paramFile.getString("01000006", ""));
		setApplicationParameter("traceNo",
				paramFile.getString("01000082", "000001"));
		setApplicationParameter("batchNo",
				paramFile.getString("01000083", "000001"));
		setApplicationParameter("acqNameFlag", ""
						+ paramFile.getBoolean("03000007", true));
		setApplicationParameter("issuerNameFlag", ""
						+ paramFile.getBoolean("03000008", true));
		setApplicationParameter("printMode",
				paramFile.getString("01000085", "1"));
		// "printNum" keeps the raw count, while "sheets" lists stub names joined by "|". For
		// example, "2" gives two names. A count outside 1 to 3 leaves "sheets" unchanged, and a
		// non-numeric value throws NumberFormatException.
		String printSheetNum = paramFile.getString("01000042", "1");
		setApplicationParameter("printNum", printSheetNum);
		switch (Integer.parseInt(printSheetNum)) {
		case 1:
			setApplicationParameter("sheets", "商户存根");
			break;
		case 2:
			setApplicationParameter("sheets", "商户存根|顾客存根");
			break;
		case 3:
			setApplicationParameter("sheets", "商户存根|银行存根|顾客存根");
			break;
		}
		setApplicationParameter("printEnglish",
				paramFile.getBoolean("01000078", true) + "");
		setApplicationParameter("reversalMaxTimes",
				paramFile.getString("01000088", "3"));
		setApplicationParameter("maxTransNum",
				paramFile.getString("01000052", "999"));
		// 密码设备类型
		setApplicationParameter("pinpad.type",
				paramFile.getString("01000058", "0").equals("1")?"COM_EPP":"IPP");
		
		// Stored as the raw string from the file, defaulting to "15"; no conversion happens here.
		setApplicationParameter("feeRate",paramFile.getString("01000032", "15"));

		// 交易权限
		setApplicationParameter("sale",
				"" + paramFile.getBoolean("01000023", true));
		setApplicationParameter("cancel",
				"" + paramFile.getBoolean("01000025", true));
		setApplicationParameter("refund",
				"" + paramFile.getBoolean("01000026", true));
		setApplicationParameter("query",
				"" + paramFile.getBoolean("01000024", true));
		setApplicationParameter("preAuth",
				"" + paramFile.getBoolean("01000022", true));
		setApplicationParameter("authVoid",
				"" + paramFile.getBoolean("Trans006", true));
		setApplicationParameter("confirm",
				"" + paramFile.getBoolean("Trans007", true));
		setApplicationParameter("offConfirm",
				"" + paramFile.getBoolean("Trans008", true));
		setApplicationParameter("confirmVoid",
				"" + paramFile.getBoolean("Trans009", true));
		setApplicationParameter("offlinePur",
				"" + paramFile.getBoolean("01000028", true));
		setApplicationParameter("adjust",
				"" + paramFile.getBoolean("01000029", true));
		setApplicationParameter("fee",
				"" + paramFile.getBoolean("01000027", true));

		setApplicationParameter("ecSupport",
				paramFile.getBoolean("Trans012", true)+"");
		setApplicationParameter("qpbocSale",
				paramFile.getBoolean("Trans013", true)+"");
		setApplicationParameter("ecLoad",
				paramFile.getBoolean("Trans014", true)+"");
		setApplicationParameter("ecLoadU",
				paramFile.getBoolean("Trans015", true)+"");
		setApplicationParameter("ecLoadCash",
				paramFile.getBoolean("Trans016", true)+"");
		setApplicationParameter("ecLoadCashVoid",
				paramFile.getBoolean("Trans049", true)+"");
		setApplicationParameter("ecRefund",
				paramFile.getBoolean("Trans050", true)+"");

		setApplicationParameter("epSale",
				paramFile.getBoolean("Trans017", true)+"");
		setApplicationParameter("epLoad",
				paramFile.getBoolean("Trans018", true)+"");
		setApplicationParameter("epLoadU",
				paramFile.getBoolean("Trans019", true)+"");
		setApplicationParameter("epLoadCash",
				paramFile.getBoolean("Trans020", true)+"");

		setApplicationParameter("fqSale",
				"" + paramFile.getBoolean("Trans021", true));
		setApplicationParameter("fqVoid",
				"" + paramFile.getBoolean("Trans022", true));
		setApplicationParameter("fqRefund",
				"" + paramFile.getBoolean("0100LD12", true));

		setApplicationParameter("yljfSale",
				"" + paramFile.getBoolean("Trans023", true));
		setApplicationParameter("jfSale",
				"" + paramFile.getBoolean("Trans024", true));
		setApplicationParameter("yljfVoid",
				"" + paramFile.getBoolean("Trans025", true));
		setApplicationParameter("jfVoid",
				"" + paramFile.getBoolean("Trans026", true));
		setApplicationParameter("yljfQuery",
				"" + paramFile.getBoolean("Trans051", true));
		setApplicationParameter("yljfRefund",
				"" + paramFile.getBoolean("Trans052", true));

		setApplicationParameter("mbSale",
				"" + paramFile.getBoolean("Trans027", true));
		setApplicationParameter("mbVoid",
				"" + paramFile.getBoolean("Trans028", true));
		setApplicationParameter("mbRefund",
				"" + paramFile.getBoolean("Trans029", true));
		setApplicationParameter("mbPreAuth",
				"" + paramFile.getBoolean("Trans030", true));
		setApplicationParameter("mbAuthVoid",
				"" + paramFile.getBoolean("Trans031", true));
		setApplicationParameter("mbConfirm",
				"" + paramFile.getBoolean("Trans032", true));
		setApplicationParameter("mbConfirmOff",
				"" + paramFile.getBoolean("Trans033", true));
		setApplicationParameter("mbConfirmVoid",
				"" + paramFile.getBoolean("Trans034", true));
		setApplicationParameter("mbQuery",
				"" + paramFile.getBoolean("Trans035", true));
		
		setApplicationParameter("edjh",
				"" + paramFile.getBoolean("Trans036", true));
		
		setApplicationParameter("edjhVoid",
				"" + paramFile.getBoolean("Trans037", true));

		setApplicationParameter("motoSale",
				"" + paramFile.getBoolean("Trans038", true));
		setApplicationParameter("motoVoid",
				"" + paramFile.getBoolean("Trans039", true));
		setApplicationParameter("motoRefund",
				"" + paramFile.getBoolean("Trans040", true));
		setApplicationParameter("motoPreAuth",
				"" + paramFile.getBoolean("Trans041", true));
		setApplicationParameter("motoAuthVoid",
				"" + paramFile.getBoolean("Trans042", true));
		setApplicationParameter("motoConfirm",
				"" + paramFile.getBoolean("Trans043", true));
		setApplicationParameter("motoConfirmOff",
				"" + paramFile.getBoolean("Trans045", true));
		setApplicationParameter("motoConfirmVoid",
				"" + paramFile.getBoolean("Trans044", true));
		setApplicationParameter("motoCardholderVerify",
				"" + paramFile.getBoolean("Trans046", true));

		setApplicationParameter("magLoadCash",
				"" + paramFile.getBoolean("Trans047", true));
		setApplicationParameter("magLoadTrans",
				"" + paramFile.getBoolean("Trans048", true));

		// 交易密码权限

		setApplicationParameter("cancelPin",
				"" + paramFile.getBoolean("01000090", true));
		setApplicationParameter("authCancelPin",
				"" + paramFile.getBoolean("01000075", true));
		setApplicationParameter("confirmCancelPin",
				"" + paramFile.getBoolean("01000076", true));
		setApplicationParameter("confirmPin",
				"" + paramFile.getBoolean("01000077", true));
		setApplicationParameter("cancelReadCardFlag",
				"" + paramFile.getBoolean("01000034", true));
		setApplicationParameter("confirmVoidReadCardFlag",
				"" + paramFile.getBoolean("01000035", true));
		setApplicationParameter("autoLogout",
				"" + paramFile.getBoolean("01000030", true));

		setApplicationParameter("promptPrintWater",
				"" + paramFile.getBoolean("01000060", true));
		setApplicationParameter("promptPrintFailWater",
				"" + paramFile.getBoolean("01000060", true));
		setApplicationParameter("upOfflineCount",
				paramFile.getString("01000041", "3"));
		setApplicationParameter("offAutoUploadNums",
				paramFile.getString("0100LD04", "11"));
		// Unlike the surrounding flags, this one defaults to false.
		setApplicationParameter("lowAmtAuth",
				"" + paramFile.getBoolean("0100LD03", false));
		setApplicationParameter("managerAuth",
				"" + paramFile.getBoolean("01000070", true));

		setApplicationParameter("handInput",
				"" + paramFile.getBoolean("01000033", true));

		setApplicationParameter("defaultTrans",
				paramFile.getString("01000079", "0"));
		setApplicationParameter("maxRefundAmt",
				paramFile.getString("01000040", "500000"));
		setApplicationParameter("encryptTrack",
				paramFile.getBoolean("0100LD02", true)+"");
		
		setApplicationParameter("isSupportSignData",
				paramFile.getBoolean("02000001", true)+"");
		setApplicationParameter("isInputMobileNo",
				paramFile.getBoolean("02000001", true)+"");

		// 通讯类型 0:MODEM 1 GPRS 2 EN 3 WF
		switch (Integer.parseInt(paramFile.getString("01000045", "1"))) {
		case 0:
			setCommunicationParameter("type", "modem");
			break;
		case 1:
			setCommunicationParameter("type", "wireless");
			break;
		case 2:
			setCommunicationParameter("type", "eth");
			break;
		case 3:
			setCommunicationParameter("type", "wifi");
			break;
		default:
			setCommunicationParameter("type", "wireless");
			break;
		}
		setCommunicationParameter("timeout",
				paramFile.getString("01000055", "60"));
		setCommunicationParameter("tpdu",
				paramFile.getString("01000049", "6009000000"));

		// The wireless, eth and host groups read the same four file keys for primary and backup
		// host and port. With a file present, all three groups get identical addresses, and only
		// their defaults differ.
		setCommunicationParameter("wireless.center",
				paramFile.getString("01000044", "ATD*99***1#"));
		setCommunicationParameter("keep_alive",
				"" + paramFile.getBoolean("01000018", true));
		setCommunicationParameter("wireless.apn",
				paramFile.getString("01000043", "3gnet"));
		setCommunicationParameter("wireless.hostIp",
				paramFile.getString("01000062", "203.0.113.10"));
		setCommunicationParameter("wireless.hostPort",
				paramFile.getString("01000063", "8504"));
		setCommunicationParameter("wireless.bakHostIp",
				paramFile.getString("01000064", "203.0.113.20"));
		setCommunicationParameter("wireless.bakHostPort",
				paramFile.getString("01000065", "6669"));
		setCommunicationParameter("wireless.username",
				paramFile.getString("01000015", ""));
		setCommunicationParameter("wireless.password",
				paramFile.getString("01000016", ""));
		setCommunicationParameter("wireless.apnEnabled",
				"" + paramFile.getBoolean("0100LD11", true));

		setCommunicationParameter("eth.localIp",
				paramFile.getString("01000067", "100.100.100.5"));
		setCommunicationParameter("eth.mask",
				paramFile.getString("01000068", "255.0.0.0"));
		setCommunicationParameter("eth.gateway",
				paramFile.getString("01000066", ""));

		setCommunicationParameter("eth.hostIp",
				paramFile.getString("01000062", "100.100.100.38"));
		setCommunicationParameter("eth.hostPort",
				paramFile.getString("01000063", "16608"));
		setCommunicationParameter("eth.bakHostIp",
				paramFile.getString("01000064", "100.100.100.38"));
		setCommunicationParameter("eth.bakHostPort",
				paramFile.getString("01000065", "16608"));

		// The phone count is fixed at three to match the three phone entries read below; it is not
		// taken from the file.
		setCommunicationParameter("modem.phoneNum", "3");
		setCommunicationParameter("modem.phone1",
				paramFile.getString("01000012", "5703"));
		setCommunicationParameter("modem.phone2",
				paramFile.getString("01000013", "5703"));
		setCommunicationParameter("modem.phone3",
				paramFile.getString("01000014", "5703"));
		// The management number is a constant and is not read from the file.
		setCommunicationParameter("managePhone", "5703");
		setCommunicationParameter("modem.recallTimes",
				paramFile.getString("01000011", "3"));
		setCommunicationParameter("modem.dialWay",
				paramFile.getString("0100LD09", "DT"));
		setCommunicationParameter("modem.atOnEnable",
				paramFile.getString("0100LD08", ""));
		setCommunicationParameter("modem.patch",
				paramFile.getString("0100LD10", ""));

		setCommunicationParameter("modem.prefix",
				paramFile.getString("01000010", "0"));

		setCommunicationParameter("host.ip",
				paramFile.getString("01000062", "203.0.113.20"));
		setCommunicationParameter("host.port",
				paramFile.getString("01000063", "6669"));
		setCommunicationParameter("host.ip2",
				paramFile.getString("01000064", "203.0.113.20"));
		setCommunicationParameter("host.port2",
				paramFile.getString("01000065", "6669"));

		// 密钥相关
		// 主密钥位置
		setApplicationParameter("pinpad.mainkeyIndex",
				String.valueOf(Integer.parseInt(paramFile.getString(
						"01000048", "0")) + 1));

		// DES算法
		setApplicationParameter("desType",
				paramFile.getString("01000072", "1"));

		// 其他
		setApplicationParameter("setPwd",
				paramFile.getString("01000051", "12345678"));
		setApplicationParameter("safePwd",
				paramFile.getString("01000080", "888888"));
		setApplicationParameter("isAppQuitable",
				paramFile.getBoolean("0100LD07", true)+"");
		// Marks the end of loading; logged after all parameters are set.
		Log.i("UnionPayApplication", "读取参数结束");
	}
	/**
	 * 初始化其他参数
	 */
	private void onInitOtherParameter(){
		 // Seeds fixed first-run defaults, the operator table and logon state. Only the terminal
		 // name comes from a runtime source, TerminalInfo.
		 setApplicationParameter("terminalName", TerminalInfo.getInstance().getTerminalName());
	      //是否打印撤销的减号
	      setApplicationParameter("printVoidMinus","true");
	      //连续登陆失败次数
	      setApplicationParameter("nLoginNums","3");
	      //冲正次数
	      setApplicationParameter("reversalTimes","0");
	      //是否IC交易
	      setApplicationParameter("icTrans","true");
	      //上传脱机交易起始标志
	      setApplicationParameter("upOfflineFlag","0");
	      //预授权完成手工输入
	      setApplicationParameter("preAuthHandInput","false");
	      //授权撤销手工输入
	      setApplicationParameter("voidHandInput","false");
	      //电子现金消费是否需要SAM卡
	      setApplicationParameter("epLoadIfSam","true");
	      //交易是否检查卡的有效期
	      setApplicationParameter("cardExpCheck","true");
	      //是否执行读卡器命令
	      setApplicationParameter("exeReader","false");
	      //是否支持闪付
	      setApplicationParameter("isPurchaseSupportRfReader","false");
	      //是否发送55域
	      setApplicationParameter("sendScript","true");
	      //金融类交易是非也可以执行电子现金交易 true--是，false--不是
	      setApplicationParameter("isEcTransSupportICCard","true");
	      //以太网是否使用DHCP true:使用 false:不使用
	      setCommunicationParameter("eth.useDhcp","true");
	      //最大PIN长度
	      setApplicationParameter("maxPinLen","12");
	      //打印LOGO名称
	      setApplicationParameter("printLogoName","银联POS签购单");
	      //是否打印默认LOGO名称
	      setApplicationParameter("isPrintDefaultLogoName","true");	  
	      setApplicationParameter("inqTelNo","");
	      //打印字体
	      setApplicationParameter("print.font", "MID");
	      //未知发卡行名称
	      setApplicationParameter("unKnownIssuerName","银联");
	      //是否打印撤销的减号
	      setApplicationParameter("printVoidMinus","false");
	      //结算打印模式
	      setApplicationParameter("printDetailMode", "1");
	      
	      // Adds operator "00", then operators "01" to "05". index runs from 1 to 5, and %02d pads
	      // each number, so 3 becomes "03".
	      DatabaseTable table = getDatabaseManager().getTable("operator");
	      DBRecord record = new DBRecord();
		  record.set("username", "00");
		  record.set("password", "123456");
		  table.addRecord(record);
		  
	      for(int index = 1;index < 6 ;index ++)
	      {
	    	  DBRecord rec = new DBRecord();
			  rec.set("username",String.format("%02d", index));
			  rec.set("password","0000");
			  table.addRecord(rec);
	      }
	      //应用设置密码
	      setApplicationParameter("setPwd", "12345678");
		  setApplicationParameter("safePwd", "888888");
	      // Storing this parameter is what makes onFirstRun see a non-null value on later starts.
	      // It does not change the in-memory isFirstRunning flag.
	      setApplicationParameter("isFirstRunning","false");
	      
	      //打印单打印流水时的状态
	      setApplicationParameter("printState", "normal");
	      //刷卡设备是否可以刷条
	      setApplicationParameter("pinCardFlag","1");
	      //冲正原因
	      setApplicationParameter("voidReason","0");
	      //登录时间
	      setApplicationParameter("loginDate","");
	      //终端签到状态
	      setApplicationParameter("loginState","NO_LOGON");
	      //当前的状态
	      setApplicationParameter("posState","NO_LOGON");
	      //当前登录操作员
	      setApplicationParameter("loginOper","");
	      //当前应用类型
	      setApplicationParameter("appType","01");
	      //POS状态标志
	      setApplicationParameter("posStateFlag","0");
	      //终端特性
	      setApplicationParameter("terminalCap", "6");
	      
	      //是否支持电子签名
	      setApplicationParameter("isSupportSignData", "true");
	      //签名交易上传超时时间
	      setApplicationParameter("signTimeOut","150");
	      //一次电子签名数据上传次数
	      setApplicationParameter("signDataUploadTimes", "1");
	      //最大脱机电子签名条数
	      setApplicationParameter("maxOfflineSignNums", "8");
	      //最大电子签名数
          setApplicationParameter("maxSignDataNum", "100");
          // Stored as a string like the other signature limits; this class does not read it.
          setApplicationParameter("signTimes","3");
          
          //是否输入手机号
          setApplicationParameter("isInputMobileNo", "true");
	      //是否可以上传断点续传数据
	      setApplicationParameter("canUploadDividedSignData","false");
	      
	}
	
}
