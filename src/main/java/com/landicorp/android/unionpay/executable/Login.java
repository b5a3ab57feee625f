/*
 * Handles sign-on for the terminal. makeField60 and makeSeq build outgoing fields. After the host
 * answers, saveKey checks the algorithm code in respField60 and splits the hex key block into PIN,
 * MAC and optional track keys. It loads each key under the pinpad master key and compares its
 * check value with the host's. Success persists the batch number, sign-on date, operator and LOGON
 * state, while a check value mismatch resets the persisted state to NO_LOGON. Most public methods
 * call grantParameters on the context first and return a string outcome for the caller to route
 * on.
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.TimeUpdater;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 	名称：Login
 * 描述：签到处理类
 *
 */
public class Login {
	/**
	 * Slices of the decoded key block filled by saveKey; each *Chk array holds the 4-byte check
	 * value compared with the pinpad KCV of the key just loaded.
	 */
	byte[] pinKey;
	byte[] pinKeyChk;
	byte[] macKey;
	byte[] macKeyChk;
	byte[] tdkKey;
	byte[] tdkKeyChk;
	byte[] buffer;
	String date;
	String time;
	String mac;
	/**
	 * Host field 60: characters 2 to 8 are the batch number and characters from 8 on are the key
	 * algorithm code, the same layout makeField60 builds.
	 */
	String respField60;
	/**
	 * Hex text of the key block, as passed to setField from field 62.
	 */
	String key;
	/**
	 * Only the exact text "true" makes checkLogin fail.
	 */
	String isLogin;
	
	/**
	 * Copied to the global value merchantName by saveMerchantName when not null.
	 */
	String merchantName;

	/**
	 * Returns "success", "error" or "pinpad_open_error", and every failure puts a message into the
	 * context value "error"; respField60 needs at least 8 characters and key must be hex.
	 */
	public  String saveKey(TransactionContext context)
	{
		context.grantParameters(this);
		String type = context.getPersistenceValue("desType");
		// Expected algorithm code: "001" for desType 0, "004" for desType 1 with track encryption,
		// "003" for desType 1 without it.
		if(type.equals("0"))
		{
			if(!respField60.substring(8).equals("001"))
			{
				//界面提示错误
				context.setValue("error", "密钥算法错误");
				return "error";
			}
		}
		else if(type.equals("1")){
			if( context.getPersistenceValue( "encryptTrack" ).equals( "true" ) ){
				
				if(!respField60.substring(8).equals("004"))
				{
					//界面提示错误
					context.setValue("error", "密钥算法错误");
					return "error";
				}
			}else{
				if(!respField60.substring(8).equals("003"))
				{
					//界面提示错误
					context.setValue("error", "密钥算法错误");
					return "error";
				}
			}
		}

		byte[] pinKeybuffer;
		pinKeybuffer = BytesUtil.hexString2Bytes(key);

		// Required block sizes follow the slices below: 24 bytes for single DES (8+4+8+4), 40 for
		// 3DES, and 60 when a track key is appended.
		if(pinKeybuffer.length != 24 && type.equals("0"))
		{
			//密钥长度不符,界面提示密钥错误
			context.setValue("error", "下载参数密钥失败,使用单DES");
			return "error";
		}
		if( context.getPersistenceValue( "encryptTrack" ).equals( "true" ) ){
			if(pinKeybuffer.length != 60 && type.equals("1"))
			{
				//密钥长度不符,界面提示密钥错误
				context.setValue("error", "下载参数密钥失败,使用3DES");
				return "error";
			}
		}else{
			if(pinKeybuffer.length != 40 && type.equals("1"))
			{
				//密钥长度不符,界面提示密钥错误
				context.setValue("error", "下载参数密钥失败,使用3DES");
				return "error";
			}
		}

		if(type.equals("0"))
		{
			pinKey = new byte[8];
			pinKeyChk= new byte[4];
			macKey= new byte[8];
			macKeyChk= new byte[4];
			
			System.arraycopy(pinKeybuffer, 0*8, pinKey, 0, 8);
			System.arraycopy(pinKeybuffer, 1*8, pinKeyChk, 0, 4);
			System.arraycopy(pinKeybuffer, 1*8+4, macKey, 0, 8);
			System.arraycopy(pinKeybuffer, 2*8+4, macKeyChk, 0, 4);		
		}
		else if(type.equals("1"))
		{
			pinKey= new byte[16];
			pinKeyChk= new byte[4];
			macKey= new byte[8];
			macKeyChk= new byte[4];
			tdkKey = new byte[16];
			tdkKeyChk = new byte[4];
			
			// 3DES layout: PIN key at bytes 0-15, its check at 16-19, MAC key at 20-27 with bytes
			// 28-35 left unread, MAC check at 36-39.
			System.arraycopy(pinKeybuffer, 0*8, pinKey, 0, 16);
			System.arraycopy(pinKeybuffer, 2*8, pinKeyChk, 0, 4);
			
			//此处其实是作为Mac使用
			System.arraycopy(pinKeybuffer, 2*8+4, macKey, 0, 8);
			System.arraycopy(pinKeybuffer, 4*8+4, macKeyChk, 0, 4);		
			Log.i("Login pinKey.length",String.valueOf(pinKey.length));
			
			if( context.getPersistenceValue( "encryptTrack" ).equals( "true" ) ){
				// Track key at 40-55 and its check at 56-59, which is why the block must be 60
				// bytes in this case.
				System.arraycopy(pinKeybuffer, 5*8, tdkKey, 0, 16);
				System.arraycopy(pinKeybuffer, 7*8, tdkKeyChk, 0, 4);
			}
		}

		//可以开始写key了

		Pinpad pinpad = context.getPinpad();
		if(!pinpad.open())
		{
			context.setValue("error", "密码键盘打开失败, 错误原因\n[" + pinpad.getErrorDescription(pinpad.getLastError()) +"]");
			return "pinpad_open_error";
		}
		// The persisted main key index must parse as an int; all work keys are loaded under this
		// master key.
		int masterIndex = Integer.parseInt(context.getPersistenceValue("pinpad.mainkeyIndex"));
		// PIN key goes to slot 100 with key type 2, MAC key to 108 with type 1, track key to 116
		// with type 3; calcKCV reads back the same slot numbers.
		if( ! pinpad.loadWorkKey(masterIndex, 2, 100, pinKey) ){
			// Pinpad error 39 is shown as a missing master key; other codes use the pinpad's own
			// description.
			String errorMsg = pinpad.getLastError() == 39?"主密钥不存在":pinpad.getErrorDescription(pinpad.getLastError());
			context.setValue("error", "PIN密钥保存失败, 错误原因\n[" + errorMsg + "]");
			// Every exit after a successful open closes the pinpad before returning.
			pinpad.close();
			return "error";
		}

		byte[] kcv = pinpad.calcKCV(100);
		// Check values are compared as hex text; a mismatch also resets the persisted logon state
		// through setLogoutStatus.
		boolean result = BytesUtil.bytes2HexString( kcv )
				.equals(BytesUtil.bytes2HexString(pinKeyChk));
		if (result == false) {
			context.setValue("error", "校验workkey错");
			setLogoutStatus(context);
			pinpad.close();
			return "error";
		}

		if( ! pinpad.loadWorkKey(masterIndex, 1, 108, macKey) ){
			context.setValue("error", "MAC密钥保存失败, 错误原因\n[" + pinpad.getErrorDescription(pinpad.getLastError()) +"]");
			pinpad.close();
			return "error";
		}

		result = BytesUtil.bytes2HexString( pinpad.calcKCV(108) )
				.equals(BytesUtil.bytes2HexString(macKeyChk));
		if (result == false) {
			context.setValue("error", "校验mackey错");
			setLogoutStatus(context);
			pinpad.close();
			return "error";
		}
		
		if( context.getPersistenceValue( "encryptTrack" ).equals( "true" ) ){
			// The track key is loaded only for desType 1, even when track encryption is on.
			if(type.equals("1")){//暂时只支持3DES加密磁道
				if( ! pinpad.loadWorkKey(masterIndex, 3, 116, tdkKey) ){
					context.setValue("error", "tdkkey保存失败, 错误原因\n[" + pinpad.getErrorDescription(pinpad.getLastError()) +"]");
					pinpad.close();
					return "error";
				}

				result = BytesUtil.bytes2HexString(pinpad.calcKCV(116)).equals(BytesUtil.bytes2HexString(tdkKeyChk));
				if (result == false) {
					context.setValue("error", "校验tdkkey错");
					setLogoutStatus(context);
					pinpad.close();
					return "error";
				}
			
			}
		}

		FieldTypeUtil.logBuffer("Login-kcv : ", pinpad.calcKCV(108));
		pinpad.close();

		// Example: respField60 "00000123003" stores batch "000123".
		context.setPersistenceValue("batchNo", respField60.substring(2,8));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String signDate = sdf.format(new Date());
		context.setPersistenceValue("loginDate", signDate);
		context.setPersistenceValue("loginState", "LOGON");
		context.setPersistenceValue("loginOper", context.getGlobalValue("operator.username"));
		context.setPersistenceValue("needRelogin","false");//重置需要重新签到的标志
		
		
		// All persisted values are written in one sync after they have been set.
		context.syncPersistenceValues();

		return "success";
	}
	
	/**
	 * Clears the logon date and operator and marks both login and POS state NO_LOGON, then syncs.
	 */
	private void setLogoutStatus(TransactionContext context) {
		context.setPersistenceValue("loginDate", "");
		context.setPersistenceValue("loginState", "NO_LOGON");
		context.setPersistenceValue("posState", "NO_LOGON");
		context.setPersistenceValue("loginOper", "");
		context.syncPersistenceValues();
	}
	
	/**
	 * Sets the device clock from the granted date and time; always returns success.
	 */
	public  String changeTime(TransactionContext context)
	{
		context.grantParameters(this);
		TimeUpdater.setCurrentDateTime(date, time);
		return "success";
	}

	/**
	 * Returns "fail" when isLogin is "true", otherwise "success".
	 */
	public  String checkLogin(TransactionContext context)
	{
		context.grantParameters(this);
		
		if("true".equals(isLogin)){
			// 状态改为失败
			return "fail";
		}
		
		return "success";
	}
	
	/**
	 * Logs the raw response bytes and always returns the mac_error outcome.
	 */
	public  String checkMAC(TransactionContext context)
	{
		context.grantParameters(this);

		byte[] check = context.getResponsePacket().getRawData();

		FieldTypeUtil.logBuffer("Login-checkMAC", check);

		return "mac_error";
	}
	
	public String saveMerchantName(TransactionContext context){
		context.grantParameters(this);
		if( merchantName == null ){
			return "error";
		}else{
			context.setGlobalValue("merchantName", merchantName);
			return "success";
		}
	}

	/**
	 * Supplies field 60 and the key block that saveKey later reads.
	 */
	public void setField(String respField60, String f62)
	{
		this.respField60 = respField60;
		this.key = f62;
	}
	
	/**
	 * Builds "00" + persisted batchNo + algorithm code; e.g. batch "000123" with desType 1 and no
	 * track encryption gives "00000123003", and any other desType appends no code.
	 */
	public  String makeField60(TransactionContext context)
	{
		context.grantParameters(this);
		String field60 = "00" + context.getPersistenceValue("batchNo");
		String desType = context.getPersistenceValue("desType");
		if(desType.equals("0"))
		{
			field60 += "001";
		}
		else if(desType.equals("1"))
		{
			 if( context.getPersistenceValue( "encryptTrack" ).equals( "true" ) ){
				 field60 += "004";
			 }else{
				 field60 += "003";
			 }
		}

		context.saveFieldValue(field60);
		return "success";
	}
	
	/**
	 * Does not call grantParameters; reads the sequence from TerminalInfo and the device serial
	 * from the EMV module.
	 */
	public String makeSeq(TransactionContext context){
		String seq = TerminalInfo.getInstance().getUnionPaySeq();
		
		StringBuffer sn = new StringBuffer();
		try {
			DeviceService.login(context.getBaseActivity());
			EMVL2.getInstance().getEMVDeviceSn(sn);
		} catch (Exception e) {
		}
		
		// Serial is capped at 32 characters, and an empty one is replaced by eight zeros.
		if(sn.length() > 32){
			sn.setLength(32);
		}else if(sn.length() == 0){
			sn.append("00000000");
		}
		
		sn.insert(0, seq);
		// The length prefix counts seq plus serial; e.g. a 6-character seq with the default serial
		// gives "Sequence No14".
		sn.insert(0, String.format("Sequence No%02d", sn.length()));
		
		context.saveFieldValue(FieldTypeUtil.extend(sn.toString()));

		return "success";
	}
}
