package com.landicorp.pinpad;

import android.util.Log;

public class PinpadDevice {

	/**
	 * Gates only D. Messages from E are written regardless of this flag.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Not final, so the output target can be changed at run time. With STDIO, both D and E write
	 * to System.err in a "D/PinpadDevice: msg" or "E/PinpadDevice: msg" form.
	 */
	private static LogWay LOG_OUTPUT = LogWay.STDIO;
	private static enum LogWay
	{
		LOGCAT, 
		STDIO
	}
	
	/** The maximum count of pinpad devices. */
	public static final int MAX_PINPAD_DEVS_NUM = 3;
	
	/** The key code for pinpad ENTER key. */
	public static final int KEY_ENTER = 13;
	/** The key  code for pinpad CANCEL key. */
	public static final int KEY_CANCEL = 27;
	/** The key code for pinpad DIGIT key. */
	public static final int KEY_MUL = 42;
	/** The key code for pinpad 0 key. */
	public static final int KEY_0 = 48;
	/** The key code for pinpad 1 key. */
	public static final int KEY_1 = 49;
	/** The key code for pinpad 2 key. */
	public static final int KEY_2 = 50;
	/** The key code for pinpad 3 key. */
	public static final int KEY_3 = 51;
	/** The key code for pinpad 4 key. */
	public static final int KEY_4 = 52;
	/** The key code for pinpad 5 key. */
	public static final int KEY_5 = 53;
	/** The key code for pinpad 6 key. */
	public static final int KEY_6 = 54;
	/** The key code for pinpad 7 key. */
	public static final int KEY_7 = 55;
	/** The key code for pinpad 8 key. */
	public static final int KEY_8 = 56;
	/** The key code for pinpad 9 key. */
	public static final int KEY_9 = 57;
	/** The key code for pinpad CLEAR key. */
	public static final int KEY_CLEAR = 101;
	/** The key code for pinpad "NO KEY" status. */
	public static final int PINPAD_NO_KEY = 65535;
	
	/** The key code for pinpad ENTER key. */
	public static final int PINPAD_KEY_ENTER = KEY_ENTER;
	/** The key  code for pinpad CANCEL key. */
	public static final int PINPAD_KEY_CANCEL = KEY_CANCEL;
	/** The key code for pinpad DIGIT key. */
	public static final int PINPAD_KEY_DIGIT = KEY_MUL;
	/** The key code for pinpad 0 key. */
	public static final int PINPAD_KEY_0 = KEY_0;
	/** The key code for pinpad 1 key. */
	public static final int PINPAD_KEY_1 = KEY_1;
	/** The key code for pinpad 2 key. */
	public static final int PINPAD_KEY_2 = KEY_2;
	/** The key code for pinpad 3 key. */
	public static final int PINPAD_KEY_3 = KEY_3;
	/** The key code for pinpad 4 key. */
	public static final int PINPAD_KEY_4 = KEY_4;
	/** The key code for pinpad 5 key. */
	public static final int PINPAD_KEY_5 = KEY_5;
	/** The key code for pinpad 6 key. */
	public static final int PINPAD_KEY_6 = KEY_6;
	/** The key code for pinpad 7 key. */
	public static final int PINPAD_KEY_7 = KEY_7;
	/** The key code for pinpad 8 key. */
	public static final int PINPAD_KEY_8 = KEY_8;
	/** The key code for pinpad 9 key. */
	public static final int PINPAD_KEY_9 = KEY_9;
	/** The key code for pinpad CLEAR key. */
	public static final int PINPAD_KEY_CLEAR = KEY_CLEAR;

	/** The maximum length of data to be loaded when generateKey, each time. */
	public static final int GENERATE_KEY_INPUT_DATA_MAX_LEN = 512;
	/** The maximum length of data can be return by generateKey(). */
	public static final int GENERATE_KEY_OUTPUT_DATA_MAX_LEN = 512;
	
	/** The specified length of icv data input for {@link #macInit} method. */
	public static final int MAC_ICV_LEN = 8;
	/** The specified length of mac data input for {@link #macVerify} method. */
	public static final int MAC_OUTPUT_LEN = 8;
	/** The maximum length of mac data to be loaded for each call of {@link #macLoadData} method. */
	public static final int MAX_MAC_INPUT_EACH_LOAD = 1024;
	/** The specified character of {@link #macInit} to indicate using normal key to do mac computation. */
	public static final char MAC_USING_NORMAL_KEY = 0;
	/** The specified character of {@link #macInit} to indicate using DUKPT key to do mac computation. */
	public static final char MAC_USING_DUKPT = 1;

	/** The maximum length of data input for {@link #calculateDes} method. */
	public static final int MAX_DES_INPUT_LEN = 1024;
	/** The specified length of icv data input for {@link #calculateDes} method. */
	public static final int DES_ICV_LEN = 8;
	
	/** The maximum length of data input for {@link #encryptMagTrackData} method. */
	public static final int MAG_TRACK_DATA_MAX_LEN = 1024;
	
	/** The maximum length of data return by {@link #getRandom} method. */
	public static final int MAX_LEN_OF_GENERATE_RANDOM_NUM = 1024;
	
	/** The specified length of KCV(key check value) of a key. */
	public static final int KCV_LEN = 4;
	
	/** The specified length of KSN used in DUKPT deduce key. */
	public static final int DUKPT_KSN_LEN = 10;
	
	/* The key usage of the default working key. */
	public static final char KGM_LAKALA_WK = 0x01;
	
	/** The reasons for a cancelled PIN entry. */
	public static final char PECR_CANCELLED_BY_USER = 0x01;
	/**
	 * Has the same char type as PECR_CANCELLED_BY_USER, and the two values differ (0x01 and 0x02).
	 */
	public static final char PECR_LOSE_FOREGROUND = 0x02;
	/** 
	 * The default level of display memory to be used to capture an on screen pinpad image.
	 */
	public static final char MTEM_DEFAULT = 0;
	
	/* Value returned by native methods that represents PinpadDevice returns successful. */
	public static final int SUCCESS = 0;
	/* Value returned by native methods that represents PinpadDevice returns unknown error. */
	public static final int ERROR = 1;
	
	// The base of the pinpad error codes.
	public static final int PINPAD_ERR_BASE = 32;
	
	/** No such asked pinpad is found. */
	public static final int ERR_NO_SUCH_PINPAD 		= (PINPAD_ERR_BASE + 0);
	/** Invalid argument is passed to the method. */
	public static final int ERR_INVALID_ARGUMENT = (PINPAD_ERR_BASE + 1);
	/** No enough space for generating the needed object. */
	public static final int ERR_NO_ENOUGH_SPACE = (PINPAD_ERR_BASE + 2);
	/** Operation time out. */
	public static final int ERR_TIME_OUT = (PINPAD_ERR_BASE + 3);
	/** The requested method is not supported. */
	public static final int ERR_UNSUPPORTED_FUNC = (PINPAD_ERR_BASE + 5);
	/** Specified pinpad device or Kap is busy. */
	public static final int ERR_BUSY = (PINPAD_ERR_BASE + 6);
	/** Specified key handle is not found in certain Kap or pinpad. */
	public static final int ERR_NO_SUCH_KEY = (PINPAD_ERR_BASE + 7);
	/** 
	 * Communication err happens.
	 */
	public static final int ERR_COMM_ERR = (PINPAD_ERR_BASE + 4);
	/** User/application authentication fails. */
	public static final int ERR_FAIL_TO_AUTH = (PINPAD_ERR_BASE + 9);
	/** Current operation violates the defined key usage attribute. */
	public static final int ERR_BAD_KEY_USAGE = (PINPAD_ERR_BASE + 15);
	/** Current operation violates the defined mode of key use attribute. */
	public static final int ERR_BAD_MODE_OF_KEY_USE = (PINPAD_ERR_BASE + 16);
	/** No logic synchronization or uninitialized state happened. */
	public static final int ERR_BAD_STATUS = (PINPAD_ERR_BASE + 14);
	/** At least one DUKPT key has rolled over so that the max rolling times is exceeded. */
	public static final int ERR_DUKPT_COUNTER_OVERFLOW = (PINPAD_ERR_BASE + 12);
	/** No PIN had been input by the user for this application. */
	public static final int ERR_NO_PIN_ENTERED = (PINPAD_ERR_BASE + 11);
	/** The specified KAP ID already exists. */
	public static final int ERR_KAP_ALREADY_EXIST = (PINPAD_ERR_BASE + 19);
	/** The specified KAP ID isn't found. */
	public static final int ERR_NO_SUCH_KAP = (PINPAD_ERR_BASE + 18);
	/** The KAP is referred by an application outside of that KAP, so that this operation is denied. */
	public static final int ERR_REFER_TO_KEY_OUTSIDE_KAP = (PINPAD_ERR_BASE + 22);
	/** Current operation is against this KAP's interface argumentation. */
	public static final int ERR_ARGUMENT_CONFLICT = (PINPAD_ERR_BASE + 20);
	/** This KAP is set to denying for any further accessing. */
	public static final int ERR_ACCESSING_KAP_DENY = (PINPAD_ERR_BASE + 31);
	/** 
	 * Operation denied due to uncorrect operations that currently making this KAP unavailable. 
	 */
	public static final int ERR_PERMISSION_DENY = (PINPAD_ERR_BASE + 30);
	/** Current operation is against the KAP work mode. The KAP is probably in administration mode. */
	public static final int ERR_WRONG_KAP_MODE = (PINPAD_ERR_BASE + 32);
	/** This DUKPT key isn't initialized. */
	public static final int ERR_DUKPT_NOT_INITED = (PINPAD_ERR_BASE + 41);
	/** The PIN entry is called too frequently. */
	public static final int ERR_PIN_ENTRY_TOO_FREQUENTLY = (PINPAD_ERR_BASE + 40);
	/** The format of the new key to be loaded is too simple, resulting this load fails. */
	public static final int ERR_ENC_KEY_FMT_TOO_SIMPLE = (PINPAD_ERR_BASE + 43);
	/** The new key to be loaded is of same value with one or more key(s) within the same KAP, this load is denied. */
	public static final int ERR_SAME_KEY_VALUE_DETECTED = (PINPAD_ERR_BASE + 44);
	/** This function was called too frequently that last encryption is not finished. */
	public static final int ERR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = (PINPAD_ERR_BASE + 46);
	/** An key bundle relationship error happens for loading an encrypted key, such that the destination key handle cannot be the same as the source key handle. */
	public static final int ERR_KEYBUNDLE_ERR = (PINPAD_ERR_BASE + 45);
	
	/** 
	 * Service server process is died.
	 */
	public static final int ERR_SERVER_DIED = 92;
	
	/**
	 * Static native call, so device information can be queried before any PinpadDevice is opened.
	 */
	private native static final int getAllPinpadsInfo_native(IntWraper devsNum, PinpadInfo[] pinpadInfoList);
	
	private int mPinpadContext;
	private String mName;
	private PinEntryEventListener mPinEntryEventListener;
	private OfflinePinVerifyListener mOfflinePinVerifyListener;
	
	private static final String TAG = "PinpadDevice";
	
	private static void D(String msg)
	{
		if(DEBUG)
		{
			if(LogWay.LOGCAT == LOG_OUTPUT)
			{
				Log.d(TAG, msg);
			}
			else if(LogWay.STDIO == LOG_OUTPUT)
			{
				System.err.println("D/"+TAG+": "+msg);
			}
		}
	}
	
	/**
	 * Error output is never suppressed by DEBUG. It goes either to logcat or to System.err,
	 * according to LOG_OUTPUT.
	 */
	private static void E(String msg)
	{
		if(LogWay.LOGCAT == LOG_OUTPUT)
		{
			Log.e(TAG, msg);
		}
		else if(LogWay.STDIO == LOG_OUTPUT)
		{
			System.err.println("E/"+TAG+": "+msg);
		}
	}
	
	/**
	 * KEY_MUL maps to "key digit", matching its alias PINPAD_KEY_DIGIT. PINPAD_NO_KEY (65535) maps
	 * to "no key", and any unlisted code maps to "unknown".
	 */
	public static String convertKeyCodeToStr(int keyCode){
		String keyCodeStr;
		
		switch(keyCode){
		case KEY_0:{
			keyCodeStr = "key 0"; break;
		}
		case KEY_1:{
			keyCodeStr = "key 1"; break;
		}
		case KEY_2:{
			keyCodeStr = "key 2"; break;
		}
		case KEY_3:{
			keyCodeStr = "key 3"; break;
		}
		case KEY_4:{
			keyCodeStr = "key 4"; break;
		}
		case KEY_5:{
			keyCodeStr = "key 5"; break;
		}
		case KEY_6:{
			keyCodeStr = "key 6"; break;
		}
		case KEY_7:{
			keyCodeStr = "key 7"; break;
		}
		case KEY_8:{
			keyCodeStr = "key 8"; break;
		}
		case KEY_9:{
			keyCodeStr = "key 9"; break;
		}
		case KEY_ENTER:{
			keyCodeStr = "key enter"; break;
		}
		case KEY_CANCEL:{
			keyCodeStr = "key cancel"; break;
		}
		case KEY_MUL:{
			keyCodeStr = "key digit"; break;
		}
		case KEY_CLEAR:{
			keyCodeStr = "key clear"; break;
		}
		case PINPAD_NO_KEY:{
			keyCodeStr = "no key"; break;
		}
		default:{
			keyCodeStr = "unknown";
		}
		}
		
		return keyCodeStr;
	}
	
	/**
	 * Returns null when the new instance reports itself invalid. This failure is logged with Log.e
	 * directly, so it goes to logcat whatever LOG_OUTPUT is set to.
	 */
	public static PinpadDevice openDevice(String devName){
		
		PinpadDevice newDev = new PinpadDevice(devName);
		
		if(!newDev.isValid()){
			Log.e(TAG, "openDevice() : failed to create PinpadDevice instance.");
			newDev = null;
		}
		
		return newDev;
	}
	
	public static int getAllPinpadsInfo(IntWraper num, PinpadInfo[] pInfos){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The caller's array must have room for at least MAX_PINPAD_DEVS_NUM (3) entries, even
		// when fewer pinpads exist. Null slots are filled with fresh PinpadInfo objects, so the
		// native call never receives a null entry.
		if(pInfos != null && num != null && pInfos.length >= MAX_PINPAD_DEVS_NUM){
			for(int i = 0; i < pInfos.length; ++i){
				if(pInfos[i] == null){
					pInfos[i] = new PinpadInfo();
				}
			}
			ret = getAllPinpadsInfo_native(num, pInfos);
		}
		
		return ret;
	}

	/**
	 * Private constructor; instances are created through openDevice. A failed native open is
	 * logged through E.
	 */
	private PinpadDevice(String devName) {
	
		int ret = openDevice_native(devName);
		if(ret != SUCCESS){
			E("PinpadDevice() : failed to init pinpad device with name '"+devName+"'.");
		}
		
		this.mName = (ret == SUCCESS) ? devName : null;
	}
	
	public void closeDevice(){
		closeDevice_native();
		// reset the mName to null as indicator that the PinpadDevice has been destroyed
		this.mName = null;
	}
	
	/**
	 * Reports true until closeDevice clears mName. After closing, getName returns null.
	 */
	public boolean isValid(){
		
		return (this.mName != null);
		
	}
	
	public String getName(){
		
		return this.mName;
		
	}
	
	public int setPinpadCfg(PinpadCfg pinpadcfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(pinpadcfg != null){
		
			ret = setPinpadCfg_native(pinpadcfg);
		}
		
		return ret;
		
	}
	

	public int resetPinpad(PinpadCfg pinpadcfg){
		
		int ret;

		// A null configuration falls back to PinpadCfg.DEFAULT_PINPAD_CFG, so a reset never passes
		// null to the native layer.
		if(pinpadcfg == null)
			pinpadcfg = PinpadCfg.DEFAULT_PINPAD_CFG;
		
		ret = resetPinpad_native(pinpadcfg);

		return ret;
		
	}
	

	public int formatPinpad(){
		
		int ret = formatPinpad_native();
		
		return ret;
		
	}
	
	
	public int getPinpadInfo(PinpadInfo pinpadInfo){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(pinpadInfo != null){
		
			ret = getPinpadInfo_native(pinpadInfo);
		}

		return ret;
		
	}
	
	
	public int setPinpadSerialNum(byte[] serialNum){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The serial number must be exactly 32 bytes. Any other length is rejected without calling
		// the device.
		if(serialNum != null && serialNum.length == 32){
		
			ret = setPinpadSerialNum_native(serialNum);
		}

		return ret;
		
	}
	
	public int dispPinpad(int line, String msg){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(msg != null){
		
			ret = dispPinpad_native(line, msg);
		}

		return ret;
		
	}
	
	public int locatePinpadLcd(int col){
		
		int ret = locatePinpadLcd_native(col);
		
		return ret;
		
	}
	
	public int pinpadBeep(int timeMs){
		
		int ret = pinpadBeep_native(timeMs);
		
		return ret;
		
	}
	
	public int getRandom(int randomNumLen, byte[] randomNumBuf){
		
		int ret = ERR_INVALID_ARGUMENT;

		// randomNumLen may not exceed MAX_LEN_OF_GENERATE_RANDOM_NUM (1024) or the buffer length.
		// For example, asking for 16 bytes needs a buffer of at least 16.
		if(randomNumBuf == null || randomNumLen > MAX_LEN_OF_GENERATE_RANDOM_NUM
			|| randomNumLen > randomNumBuf.length){
			return ret;
		}
		
		ret = getRandom_native(randomNumLen, randomNumBuf);
		
		return ret;
		
	}
	
	public int loadEncKey(KeyHandle methodHandle, KeyHandle newKeyHandle, int newKeyEncFmt, KeyCfg newKeyCfg, byte[] newKeyEncData){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(methodHandle == null || newKeyHandle == null || newKeyCfg == null || newKeyEncData == null){
			return ret;
		}
		
		ret = loadEncKey_native(methodHandle, newKeyHandle, newKeyEncFmt, newKeyCfg, newKeyEncData);
		
		return ret;
		
	}
	
	/**
	 * Only keyCfg and targetKeyHandle are required. keyEncKeyHandle, genFactor, keyCheckValLen and
	 * keyCheckVal may be null. genFactor is limited to GENERATE_KEY_INPUT_DATA_MAX_LEN (512)
	 * bytes.
	 */
	public int generateKey(char keySystem, KeyHandle keyEncKeyHandle, byte[] genFactor, KeyCfg keyCfg, KeyHandle targetKeyHandle, IntWraper keyCheckValLen, byte[] keyCheckVal){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(keyCfg == null || targetKeyHandle == null ||
			(genFactor != null && (genFactor.length > GENERATE_KEY_INPUT_DATA_MAX_LEN))){
			return ret;
		}
		ret = generateKey_native(keySystem, keyEncKeyHandle, genFactor, keyCfg, targetKeyHandle, keyCheckValLen, keyCheckVal);
		
		return ret;
		
	}
	
	/**
	 * keyInfo may be null; only the handle and the hasKey holder are required.
	 */
	public int checkKey(KeyHandle keyHandle, BooleanWraper hasKey, KeyInfo keyInfo){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(keyHandle == null || hasKey == null){
			return ret;
		}
		ret = checkKey_native(keyHandle, hasKey, keyInfo);
		
		return ret;
		
	}
	
	public int loadDukptInitialKeyFromKap(KapId srcKapId, int destEntryIndex, byte[] ksnData){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The KSN must be exactly 10 bytes, which equals DUKPT_KSN_LEN.
		if(srcKapId == null || ksnData == null || ksnData.length != 10){
			return ret;
		}
		
		ret = loadDukptInitialKeyFromKap_native(srcKapId, destEntryIndex, ksnData);
		
		return ret;
		
	}
	
	public int deleteKey(KeyHandle handle){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(handle == null){
			return ret;
		}
		
		ret = deleteKey_native(handle);
		
		return ret;
	}
	
	public int getKcv(KeyHandle handle, byte[] kcv){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The buffer must have room for KCV_LEN (4) bytes. A larger buffer is accepted.
		if(handle == null || kcv == null || kcv.length < KCV_LEN){
			return ret;
		}
		
		ret = getKcv_native(handle, kcv);
		
		return ret;
	}
	
	public int macInit(MacMode macMode, byte[] initVal, char mkeyType, KeyHandle keyHandle){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(macMode == null || keyHandle == null){
			return ret;
		}
		
		// A null ICV becomes an 8-byte all-zero block (MAC_ICV_LEN). A caller-supplied ICV must be
		// exactly 8 bytes. Any other length is logged and rejected with ERR_INVALID_ARGUMENT.
		if(initVal == null){
			initVal = new byte[MAC_ICV_LEN];
			for(int i = 0; i < initVal.length; ++i){
				initVal[i] = 0;
			}
		}
		else if(MAC_ICV_LEN != initVal.length){
			E("bad icvData.length = " + initVal.length);
			return ret;
		}
		
		ret = macInit_native(macMode, initVal, mkeyType, keyHandle);
		
		return ret;
	}
	
	/**
	 * Each chunk may be empty but not null, and may be at most MAX_MAC_INPUT_EACH_LOAD (1024)
	 * bytes. For example, 2500 bytes of data need three calls: 1024, 1024 and 452.
	 */
	public int macLoadData(byte[] data){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(data == null || data.length > MAX_MAC_INPUT_EACH_LOAD){
			return ret;
		}
		
		ret = macLoadData_native(data);
		
		return ret;
	}
	
	/**
	 * The output buffer must hold at least MAC_OUTPUT_LEN (8) bytes. A longer buffer is accepted,
	 * unlike macVerify, which demands exactly 8.
	 */
	public int macGenerate(byte[] macData){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(macData == null || macData.length < MAC_OUTPUT_LEN){
			return ret;
		}
		
		ret = macGenerate_native(macData);
		
		return ret;
	}
	
	/**
	 * The MAC to check must be exactly MAC_OUTPUT_LEN (8) bytes. The outcome comes back in result,
	 * separately from the status code.
	 */
	public int macVerify(byte[] macData, BooleanWraper result){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(macData == null || result == null || macData.length != MAC_OUTPUT_LEN){
			return ret;
		}
		
		ret = macVerify_native(macData, result);
		
		return ret;
	}
	
	public int calculateDes(KeyHandle desKeyHandle, DesMode desFlag, byte[] icvVal, byte[] sourceData, IntWraper resultLen, byte[] destData){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The ICV is optional, but when present it must be exactly DES_ICV_LEN (8) bytes. The
		// source may be up to 1024 bytes. destData must be at least as long as sourceData; for
		// example, a 16-byte source needs a destination of 16 bytes or more.
		if(desKeyHandle == null || desFlag == null || sourceData == null || resultLen == null || destData == null
			|| (icvVal != null && icvVal.length != DES_ICV_LEN)
			|| sourceData.length > MAX_DES_INPUT_LEN 
			|| destData.length < sourceData.length){
			return ret;
		}
		
		ret = calculateDes_native(desKeyHandle, desFlag, icvVal, sourceData, resultLen, destData);
		
		return ret;
	}
	
	public int encryptMagTrackData(KeyHandle desKeyHandle, char keySystem, boolean forceClearMode, byte[] sourceData, IntWraper resultLen, byte[] destData){
		
		int ret = ERR_INVALID_ARGUMENT;

		// Source data is limited to MAG_TRACK_DATA_MAX_LEN (1024) bytes. keySystem and
		// forceClearMode are passed through unchecked.
		if(desKeyHandle == null || sourceData == null || resultLen == null || destData == null
			|| sourceData.length > MAG_TRACK_DATA_MAX_LEN){
			return ret;
		}
		
		ret = encryptMagTrackData_native(desKeyHandle, keySystem, forceClearMode, sourceData, resultLen, destData);
		
		return ret;
		
	}
	
	public int getExistentKapIds(int expectedKapsNum, KapId[] kapIdsList, IntWraper actualKapsNum){
		
		int ret = ERR_INVALID_ARGUMENT;

		// kapIdsList must be at least expectedKapsNum long. Every null slot becomes a KapId(0, 0)
		// placeholder before the native call, so the whole array is filled, not only the first
		// expectedKapsNum slots. actualKapsNum receives the count actually returned.
		if(kapIdsList != null && actualKapsNum != null && kapIdsList.length >= expectedKapsNum){
			for(int i = 0; i < kapIdsList.length; ++i){
				if(null == kapIdsList[i]){
					kapIdsList[i] = new KapId(0, 0);
				}
			}
			ret = getExistentKapIds_native(expectedKapsNum, kapIdsList, actualKapsNum);
		}
		
		return ret;
	}
	
	public int createKap(KapId kapId, String kapName, KapCfg kapCfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		// Only the KAP ID is checked. kapName and kapCfg may be null and are passed through.
		if(kapId == null){
			return ret;
		}
		
		ret = createKap_native(kapId, kapName, kapCfg);
		
		return ret;
	}
	
	public int deleteKap(KapId kapId){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null){
			return ret;
		}
		
		ret = deleteKap_native(kapId);
		
		return ret;
	}
	
	public int deleteAllKaps(){
		
		return deleteAllKaps_native();
	}
	
	public int eraseAllKeysWithinKap(KapId kapId){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null){
			return ret;
		}
		
		ret = eraseAllKeysWithinKap_native(kapId);
		
		return ret;
	}
	
	public int formatKap(KapId kapId, KapCfg kapCfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null){
			return ret;
		}
		
		// A null configuration falls back to KapCfg.DEFAULT_KAP_CFG. setKapCfg, by contrast,
		// rejects a null configuration.
		if(null == kapCfg){
			kapCfg = KapCfg.DEFAULT_KAP_CFG;
		}
		
		ret = formatKap_native(kapId, kapCfg);
		
		return ret;
	}
	
	public int setKapCfg(KapId kapId, KapCfg kapCfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null  || kapCfg == null){
			return ret;
		}
		
		ret = setKapCfg_native(kapId, kapCfg);
		
		return ret;
	}
	
	public int setKapAuthenData(KapId kapId, KapAuthenData oldAuthenData, KapAuthenData newAuthenData){
		
		int ret = ERR_INVALID_ARGUMENT;

		// The old authentication data may be null and is passed through as is. The new data is
		// required.
		if(kapId == null  || newAuthenData == null){
			return ret;
		}
		
		ret = setKapAuthenData_native(kapId, oldAuthenData, newAuthenData);
		
		return ret;
	}
	
	public int switchKapToWorkMode(KapId kapId){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null){
			return ret;
		}
		
		ret = switchKapToWorkMode_native(kapId);
		
		return ret;
	}
	
	public int getKapMode(KapId kapId, IntWraper kapMode){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null || kapMode == null){
			return ret;
		}
		
		ret = getKapMode_native(kapId, kapMode);
		
		return ret;
		
	}
	
	public int loadPlainTextKey(KeyHandle keyHandle, KeyCfg keyCfg, byte[] clrKeyData){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(keyHandle == null || keyCfg == null || clrKeyData == null){
			return ret;
		}
		
		ret = loadPlainTextKey_native(keyHandle, keyCfg, clrKeyData);
		
		return ret;
		
	}
	
	public int loadPlainTextKeyWithAuthen(KeyHandle keyHandle, KeyCfg keyCfg, byte[] cleartextKeyData,
											AuthenDataForLoadPlainTextKey authenData){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(keyHandle == null || keyCfg == null || cleartextKeyData == null || authenData == null){
			return ret;
		}
		
		ret = loadPlainTextKeyWithAuthen_native(keyHandle, keyCfg, cleartextKeyData, authenData);
		
		return ret;
		
	}
	
	public int getKapInfo(KapId kapId, KapInfo kapInfo){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(kapId == null || kapInfo == null){
			return ret;
		}
		
		ret = getKapInfo_native(kapId, kapInfo);
		
		return ret;
		
	}
	
	public int getExistentKeyIdsInKeySystem(KapId kapId, int keySystem, byte keyUsages, int expectedListLen,
												int[] keyIdList, IntWraper actuallyReturnedListLen){
		
		int ret = ERR_INVALID_ARGUMENT;

		// keyIdList must have at least expectedListLen slots. The count actually written comes
		// back in actuallyReturnedListLen.
		if(kapId == null || keyIdList == null || actuallyReturnedListLen == null
			|| keyIdList.length < expectedListLen){
			return ret;
		}
		
		ret = getExistentKeyIdsInKeySystem_native(kapId, keySystem, keyUsages, expectedListLen, keyIdList, actuallyReturnedListLen);
		
		return ret;
		
	}
	
	public int startPinEntry(PinEntryEventListener eventlistener, PinEntryCfg pinEntryCfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(pinEntryCfg == null || eventlistener == null){
			return ret;
		}
		// parameter check
		if(pinEntryCfg.mCardNo != null){
			if(pinEntryCfg.mCardNo.length != 8){
				return ret;
			}
		}
		
		// The listener is stored before the native start and stays in the field even if the start
		// fails. Each start method overwrites the listener kept by the previous one.
		mPinEntryEventListener = eventlistener;
		ret = startPinEntry_native(pinEntryCfg);
		
		return ret;
		
	}
	
	public int startTouchScreenPinEntry(PinEntryEventListener listener, SoftPinpadLayout layout, PinEntryCfg pinEntryCfg){
		
		int ret = ERR_INVALID_ARGUMENT;
		
		// Unlike startPinEntry, this method accepts a null listener, which replaces any listener
		// stored earlier.
		if(layout == null || pinEntryCfg == null){
			return ret;
		}
		
		mPinEntryEventListener = listener;
		ret = startTouchScreenPinEntry_native(layout, pinEntryCfg);
		
		return ret;
		
	}
	
	public int cancelPinEntry(char reason){
		
		int ret = cancelPinEntry_native(reason);
		
		return ret;
	}
	
	public int injectPinEntryFuncKey(int funcKeyVal){
		
		int ret = injectPinEntryFuncKey_native(funcKeyVal);
		
		return ret;
		
	}
	
	public int getPinEntryInfo(PinEntryInfo randNumsBlock){
		
		int ret = ERR_INVALID_ARGUMENT;

		if(randNumsBlock == null){
			return ret;
		}
		
		ret = getPinEntryInfo_native(randNumsBlock);
		
		return ret;
		
	}
	
	public int startPinEntryAndVerifyWithIcCard(PinEntryEventListener eventlistener,
							OfflinePinVerifyListener pinVerifyListener, PinEntryCfg pinEntryCfg,
							PinVerifyCfg pinverifyCfg){
		
		int ret = ERR_INVALID_ARGUMENT;

		// Both listeners may be null; only the two configurations are required. Both fields are
		// overwritten before the native call.
		if(pinEntryCfg == null || pinverifyCfg == null){
			return ret;
		}
		
		mPinEntryEventListener = eventlistener;
		mOfflinePinVerifyListener = pinVerifyListener;
		ret = startPinEntryAndVerifyWithIcCard_native(pinEntryCfg, pinverifyCfg);
		
		return ret;
		
	}
	
	public int startTouchScreenPinEntryAndVerifyWithIcCard(PinEntryEventListener eventlistener,
			OfflinePinVerifyListener pinVerifyListener , PinEntryCfg pinEntryCfg, SoftPinpadLayout layout, PinVerifyCfg pinVerifyCfg){
	
		int ret = ERR_INVALID_ARGUMENT;
		
		// The entry config, the layout and the verify config are required. The listeners may be
		// null and overwrite the stored ones.
		if(pinEntryCfg == null || layout == null || pinVerifyCfg == null){
			return ret;
		}
		
		mPinEntryEventListener = eventlistener;
		mOfflinePinVerifyListener = pinVerifyListener;
		ret = startTouchScreenPinEntryAndVerifyWithIcCard_native(pinEntryCfg, layout, pinVerifyCfg);
		
		return ret;
	}
	
	static {  
        // Runs once when the class is loaded, before any native method can be called. If the
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class is
        // unusable.
        System.loadLibrary("pinpad_jni");  
    }  
  
	private final native int openDevice_native(String devName);
	private final native void closeDevice_native();
	private final native int setPinpadCfg_native(PinpadCfg pinpadcfg);
	private final native int resetPinpad_native(PinpadCfg pinpadcfg);
	private final native int formatPinpad_native();
	private final native int getPinpadInfo_native(PinpadInfo pinpadInfo);
	private final native int setPinpadSerialNum_native(byte[] serialNum);
	private final native int dispPinpad_native(int line, String msg);
	private final native int locatePinpadLcd_native(int col);
	private final native int pinpadBeep_native(int timeMs);

	private final native int getRandom_native(int length, byte[] buf);

	private final native int loadEncKey_native(KeyHandle method, KeyHandle newKeyHandle, int encFmt, KeyCfg keyCfg, byte[] outBuffer);
	private final native int generateKey_native(char ks, KeyHandle encKeyId, byte[] inBuffer, KeyCfg keyCfg, KeyHandle outKeyId, IntWraper kcvLen, byte[] kcv);
	private final native int checkKey_native(KeyHandle keyHandle, BooleanWraper existence, KeyInfo keyInfo);
	private final native int loadDukptInitialKeyFromKap_native(KapId kapId, int index, byte[] sValue);
	private final native int deleteKey_native(KeyHandle handle);
	
	private final native int getKcv_native(KeyHandle keyHandle, byte[] kcv);

	private final native int macInit_native(MacMode macMode, byte[] initVal, char mkeyType, KeyHandle keyHandle);
	private final native int macLoadData_native(byte[] msg);
	private final native int macGenerate_native(byte[] outBuffer);
	private final native int macVerify_native(byte[] inBuffer, BooleanWraper result);
	
	private final native int calculateDes_native(KeyHandle handle, DesMode flag, byte[] initVal, byte[] inBuffer, IntWraper outputLen, byte[] outBuffer);
	private final native int encryptMagTrackData_native(KeyHandle handle, char ks, boolean flag, byte[] inBuffer, IntWraper outputLen, byte[] outBuffer);
	
	private final native int getExistentKapIds_native(int amountMax, KapId[] kapList, IntWraper amountActual);
	private final native int createKap_native(KapId kapId, String kapName, KapCfg kapCfg);
	private final native int deleteKap_native(KapId kapId);
	private final native int deleteAllKaps_native();
	private final native int eraseAllKeysWithinKap_native(KapId kapId);
	private final native int formatKap_native(KapId kapId, KapCfg kapCfg);
	
	private final native int setKapCfg_native(KapId kapId, KapCfg kapCfg);
	private final native int setKapAuthenData_native(KapId kapId, KapAuthenData oldAuthenData, KapAuthenData newAuthenData);
	private final native int switchKapToWorkMode_native(KapId kapId);
	private final native int getKapMode_native(KapId kapId, IntWraper mode);
	
	private final native int loadPlainTextKey_native(KeyHandle keyHandle, KeyCfg keyCfg, byte[] cleartextKeyData);
	private final native int loadPlainTextKeyWithAuthen_native(KeyHandle destKeyHandle, KeyCfg keyCfg, byte[] cleartextKeyData,
																AuthenDataForLoadPlainTextKey authenData);
	private final native int getKapInfo_native(KapId kapId, KapInfo kapInfo);
	private final native int getExistentKeyIdsInKeySystem_native(KapId kapId, int keySystem, byte keyUsages, 
			int expectedListLen, int[] keyIdList, IntWraper actuallyReturnedListLen);
	
	private final native int startPinEntry_native(PinEntryCfg pinEntryCfg);
	private final native int startTouchScreenPinEntry_native(SoftPinpadLayout layout, PinEntryCfg pinEntryCfg);
	private final native int cancelPinEntry_native(char reason);
	private final native int injectPinEntryFuncKey_native(int funcKey);
	private final native int getPinEntryInfo_native(PinEntryInfo randNumsBlock);
	private final native int startPinEntryAndVerifyWithIcCard_native(PinEntryCfg pinEntryCfg, PinVerifyCfg pinverifyCfg);
	private final native int startTouchScreenPinEntryAndVerifyWithIcCard_native(PinEntryCfg pinEntryCfg,
																SoftPinpadLayout layout, PinVerifyCfg pinVerifyCfg);
		
}
