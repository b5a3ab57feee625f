/*
 * Provides byte-array helpers for the PIN pad (comparison, log dumps, indent strings) and key
 * operations backed by a native library, which is loaded when the class initialises. doTDes checks
 * the key and data lengths before calling native 3DES. encKey, getTwkFromTmkAndTransRandom and
 * calculateKcvFromKeyPlainText are all built on doTDes. decryptPinBlock checks its own argument
 * lengths before making its separate native call. When doTDes or decryptPinBlock rejects an
 * argument, it logs an error and returns null rather than throwing.
 */
package com.landicorp.pinpad;

import android.util.Log;

import java.util.Arrays;

public class Utils {
	private static final String TAG = "pinpad.Utils";
	@SuppressWarnings("unused")
	private static void logWarning(String msg) { Log.w(TAG, msg); }
	private static void logError(String msg) { Log.e(TAG, msg); }
	
	public static final int TWK_LEN = 16; // 传输工作密钥（TWK）长度
	public static final int TRANS_RANDOM_LEN = 8; // 用于PIN计算的传输随机数长度
	public static final int DES_INPUT_MAX_BYTE_LEN = 1024 * 4; // DES运算输入数据最大长度
	public static final int CARD_NO_BYTE_LEN = 8; // 卡号字节长度
	public static final int PIN_BLOCK_BYTE_LEN_IN_PHA = 16; // PIN密文字节长度（PHA格式）
	public static final int PIN_BLOCK_BYTE_LEN_IN_HEX = 8; // PIN密文字节长度（HEX格式）
	/**
	 * These byte codes are passed unchanged to the native routine through doTDes.
	 */
	public static final byte DES_OPERATE_MODE_ECB = 0; // DES运算模式ECB
	public static final byte DES_OPERATE_MODE_CBC = 1; // DES运算模式CBC
	public static final byte ENCRYPT = 0; // DES运算 加密
	public static final byte DECRYPT = 1; // DES运算 解密
	
	/**
	 * 比较两个字节序列是否完全一致
	 * @param array1 要比较的字节序列a
	 * @param array2 要比较的字节序列b
	 * @return 如果两个字节序列完全相同（字节序列长度相同，且所有字节逐一对比都相同），返回true；否则返回false
	 */
	public static final boolean areByteArraysTheSame(byte[] array1, byte[] array2) {
		// If the lengths differ, the method returns false without comparing any bytes, and two
		// empty arrays compare as true. A null argument throws NullPointerException when its
		// length is read.
		boolean sameFlag = false;
		if(array1.length == array2.length) {
			sameFlag = true;
			for(int index=0;index<array1.length;index++) {
				if(array1[index] != array2[index]) {
					sameFlag = false;
					break;
				}
			}
		}
		return sameFlag;
	}
	
	/**
	 * 格式化Dump给定数据到LOG中
	 * @param tag LOG标签
	 * @param toDump 要Dump的数据
	 * @param indentNum 缩进单位（1缩进单位=1个tab）
	 */
	public static final void dumpByteArray(String tag, byte[] toDump, int indentNum) {
		// The indent string is built once per call and prefixed to every logged line.
		String indentStr = "";
		for(int index=0;index<indentNum;index++){
			indentStr += "\t";
		}
		if(null == toDump) {
			Log.d(tag, indentStr + "null");
		}
		else {
			for(int index=0;index<toDump.length;index++){
				// Each byte is logged on its own line. With %x there is no zero padding and
				// negative bytes print unsigned, so 0x0A logs as "0xa, " and -1 logs as "0xff, ".
				String tOutputText = indentStr + String.format("0x%x, ", toDump[index]);
				Log.d(tag, tOutputText);
			}
		}
	}
	
	public static String getIndentStr(int indentNum) {
		final int INDENT_LEVEL_MAX = 16;
		String indentStr = "";
		// Caps the indent at 16 tabs, so a request for 20 still yields 16. A zero or negative
		// count yields an empty string.
		if(indentNum >= INDENT_LEVEL_MAX){
			indentNum = INDENT_LEVEL_MAX;
		}
		for(int index=0;index<indentNum;index++){
			indentStr += "\t";
		}
		return indentStr;
	}
	
	private static native byte[] doTDes_native(byte encOrDec, byte operateMode, byte[] key, byte[] dataIn);
	/**
	 * 3DES运算
	 * @param encOrDec ENCRYPT: 加密 DECRYPT: 解密
	 * @param operateMode DES_OPERATE_MODE_ECB: ECB; DES_OPERATE_MODE_CBC: CBC
	 * @param key 密钥密码数据（长度为8、16或24字节）
	 * @param dataIn 需要进行运算的数据
	 * @return 3DES运算后的结果数据，参数无效时返回null
	 */
	public static byte[] doTDes(byte encOrDec, byte operateMode, byte[] key, byte[] dataIn) {
		byte[] out = null;
		// The do/while(false) lets each failed check break to the single return while out is still
		// null.
		do {
			if(null == key) {
				logError("doTDes() : invalid argument.");
				break;
			}
			final int TDES_KEY_LEN_BYTES = 8;
			final int DOUBLE_DES_KEY_LEN_BYTES = 16;
			final int TRIPLE_DES_KEY_LEN_BYTES = 24;
			// Only 8-, 16- and 24-byte keys reach the native call.
			if( (TDES_KEY_LEN_BYTES != key.length) && (DOUBLE_DES_KEY_LEN_BYTES != key.length) && (TRIPLE_DES_KEY_LEN_BYTES != key.length) ) {
				logError("doTDes() : invalid argument.");
				break;
			}
			// Data must be 1 to 4096 bytes long. Block alignment is not checked at this level.
			if( (null == dataIn) || (dataIn.length <= 0) || (DES_INPUT_MAX_BYTE_LEN < dataIn.length) ) {
				logError("doTDes() : invalid argument.");
				break;
			}
			out = doTDes_native(encOrDec, operateMode, key, dataIn);
		} while(false);
		return out;
	}
	
	private static native byte[] decryptPinBlock_native(byte[] plainWk, byte[] cardNo, byte[] encPinBlock);
	/**
	 * 解密用户输入的PIN
	 * @param plainWk 用户密码加密密钥(明文)
	 * @param cardNo 交易卡号(用户数据)
	 * @param encPinBlock 待解密的PIN密文
	 * @return 解密后的PIN明文，参数无效时返回null
	 */
	public static byte[] decryptPinBlock(byte[] plainWk, byte[] cardNo, byte[] encPinBlock) {
		byte[] pin = null;
		do {
			// The card number must be exactly 8 bytes and the encrypted block exactly 16 bytes.
			// The length of plainWk is left to the native side.
			if( (null == plainWk) || (null == cardNo) || (CARD_NO_BYTE_LEN != cardNo.length) || (null == encPinBlock) || (PIN_BLOCK_BYTE_LEN_IN_PHA != encPinBlock.length) ) {
				logError("decryptPinBlock() : invalid argument.");
				break;
			}
			pin = decryptPinBlock_native(plainWk, cardNo, encPinBlock);
		} while(false);
		return pin;
	}

	/**
	 * 用KEK加密密钥明文
	 * @param kek 密钥加密密钥KEK，密钥明文
	 * @param plainKey 要加密的密钥的密钥明文
	 * @return 加密后的工作密钥
     */
	public static byte[] encKey(byte[] kek, byte[] plainKey) {
		// Performs 3DES-ECB encryption of plainKey under kek. A null returned by doTDes for a
		// rejected argument is passed straight through.
		return doTDes( ENCRYPT, DES_OPERATE_MODE_ECB, kek, plainKey);
	}

	/**
	 * 获取PIN计算用传输密钥（TWK）
	 * @param tmk PIN计算用传输主密钥(TMK)
	 * @param transRandom 用于PIN计算的传输随机数
	 * @return PIN计算用传输密钥（TWK）
	 */
	public static byte[] getTwkFromTmkAndTransRandom(byte[] tmk, byte[] transRandom) {
		// Arrays.copyOf fixes the input at 8 bytes: a longer random is truncated and a shorter one
		// is padded with zeros. The left half of the TWK is the ECB encryption of that block under
		// the TMK.
		byte twkLeftPart[] = doTDes( ENCRYPT, DES_OPERATE_MODE_ECB, tmk, Arrays.copyOf(transRandom, TRANS_RANDOM_LEN)); // TWK左半部分加密结果
		byte transRandomInv[] = new byte[TRANS_RANDOM_LEN]; // 用于求取TWK右半部分的byte取反后的传输随机数
		for(int index = 0; index<transRandomInv.length; index++) {
			// The right half is computed from the bitwise complement of each byte, so 0x12 becomes
			// 0xED.
			transRandomInv[index] = (byte) (~transRandom[index]);
		}
		byte twkRightPart[] = doTDes( ENCRYPT, DES_OPERATE_MODE_ECB, tmk, transRandomInv); // TWK右半部分加密结果
		byte []tWk = new byte[TWK_LEN];
		// Puts the left result at offset 0 and the right result at offset TRANS_RANDOM_LEN, which
		// assembles the 16-byte TWK.
		for(int index = 0; index<twkLeftPart.length; index++) {
			tWk[index] = twkLeftPart[index];
		}
		for(int index = 0; index<twkRightPart.length; index++) {
			tWk[TRANS_RANDOM_LEN + index] = twkRightPart[index];
		}
		return tWk;
	}

	/**
	 * 计算密钥的KCV（用密钥对全零数据加密，取结果前4字节）
	 * @param keyPlainText 密钥明文
	 * @return KCV
	 */
	public static byte[] calculateKcvFromKeyPlainText(byte[] keyPlainText) {
		final int KEY_CHECK_VALUE_BYTE_LEN = 4; // 密钥校验值字节长度
		final byte[] INPUT_DATA_ALL_ZERO = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // 参与“密钥校验值”计算时，用于输入“平台加密运算”的“全零数据”
		byte keyCheckValue [] = new byte[KEY_CHECK_VALUE_BYTE_LEN];
		// Encrypts a single 8-byte block, so the output is one block and its first 4 bytes become
		// the check value.
		byte tTdes[] = doTDes( Utils.ENCRYPT, Utils.DES_OPERATE_MODE_ECB, keyPlainText, INPUT_DATA_ALL_ZERO);
		for(int keyCheckValueIndex=0; keyCheckValueIndex<keyCheckValue.length; keyCheckValueIndex++ ){
			keyCheckValue[keyCheckValueIndex] = tTdes[keyCheckValueIndex];
		}
		return keyCheckValue;
	}

	// 加载本地库
	static {
		// Runs the first time the class is used, so every native method is linked before any call.
		// If the library cannot be found, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("pinpad_jni"); // 加载
	}

}
