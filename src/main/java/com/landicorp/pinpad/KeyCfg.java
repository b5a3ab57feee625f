/*
 * Describes one key's attributes: usage, algorithm, mode of use, version number and exportability,
 * with preset instances for PIN, MAC, master and track-data keys. The static converters turn each
 * coded value into readable text, and dump logs the fields through them at debug level, one line
 * per field. Usage codes are bytes, while algorithm, mode-of-use and exportability codes are
 * letters.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class KeyCfg {
	/**
	 * Key-usage codes for mKeyUsage; they are not contiguous, so 0x18 to 0x1F, 0x21 to 0x2F and
	 * any other unlisted value map to "unknown" in convertKeyUsageToStr.
	 */
	public static final byte KU_BDK = 0x00;		//BDK
	public static final byte KU_DUKPT_INIT_KEY = 0x01;	//DUKPT init key
	
	public static final byte KU_CVK = 0x02;		//card verification key
	public static final byte KU_DATA_ENCRYPTION = 0x03;	//data encryption
	
	public static final byte KU_EMV_IMK_APP_CRYPTOGRAMS = 0x04; //IMK : app cryptograms
	public static final byte KU_EMV_IMK_SECURE_MSG_FOR_CONFIDENTIALITY = 0x05; // IMK : secure msg for confidentiality
	public static final byte KU_EMV_IMK_SECURE_MSG_FOR_INTEFRITY = 0x06; // IMK : secure msg for intefrity
	public static final byte KU_EMV_IMK_DATA_AUTHENTICATION_CODE = 0x07; // IMK : data authentication code
	public static final byte KU_EMV_IMK_DYNAMIC_NUM = 0x08; // IMK : dynamic number
	public static final byte KU_EMV_IMK_CARD_PERSONALIZATION = 0x09;	// IMK : card personalization
	public static final byte KU_EMV_IMK_OTHER = 0x0A; // IMK : other
	
	public static final byte KU_IV = 0x0B;
	public static final byte KU_KEY_ENC_OR_WRAP = 0x0C;
	public static final byte KU_KBPK = 0x0D;
	public static final byte KU_ISO_16609_MAC_ALGORITHM_1 = 0x0E;
	public static final byte KU_ISO_9797_1_MAC_ALGORITHM_1 = 0x0F;
	public static final byte KU_ISO_9797_1_MAC_ALGORITHM_2 = 0x10;
	public static final byte KU_ISO_9797_1_MAC_ALGORITHM_3 = 0x11;
	public static final byte KU_ISO_9797_1_MAC_ALGORITHM_4 = 0x12;
	public static final byte KU_ISO_9797_1_MAC_ALGORITHM_5 = 0x13;
	public static final byte KU_PIN_ENCRYPTION = 0x14;
	public static final byte KU_KPV = 0x15;
	public static final byte KU_PIN_VERIFICATION_IBM_3624 = 0x16;
	public static final byte KU_PIN_VERIFICATION_VISA_PVV = 0x17;
	
	public static final byte KU_TRACK_DATA_ENCRYPTION = 0x20;
	
	public static final byte KU_LAKALA_TMK = 0x30;
	
	/**
	 * Presets built with the two-argument constructor, so each is triple-DES, version not used and
	 * non-exportable; their fields stay public and writable, shared by every user.
	 */
	public static final KeyCfg PIN_KEY_CFG = new KeyCfg(KU_PIN_ENCRYPTION, KeyCfg.MOU_ENC_OR_WRAP_ONLY);
	public static final KeyCfg MAC_KEY_CFG = new KeyCfg(KU_ISO_9797_1_MAC_ALGORITHM_3, KeyCfg.MOU_GENERATE_AND_VERIFY);
	public static final KeyCfg MK_CFG = new KeyCfg(KU_KEY_ENC_OR_WRAP, KeyCfg.MOU_DEC_OR_UNWRAP_ONLY);
	public static final KeyCfg TDK_CFG = new KeyCfg(KU_TRACK_DATA_ENCRYPTION, KeyCfg.MOU_ENC_OR_WRAP_ONLY);

	
	/**
	 * The only version number with a name; convertVersionNumberToStr reports every other value as
	 * unknown.
	 */
	public static final byte KVN_NOT_USED = 0;
	
	/**
	 * Mode-of-use letters for mModeOfUse; the letter 'E' is also an algorithm code and an
	 * exportability code, so a letter means nothing without its field.
	 */
	public static final char MOU_ENC_OR_WRAP_ONLY = 'E';
	public static final char MOU_DEC_OR_UNWRAP_ONLY = 'D';
	public static final char MOU_ENC_DEC_WRAP_UNWRAP = 'B';
	public static final char MOU_GENERATE_AND_VERIFY = 'C';
	public static final char MOU_GENERATE_ONLY = 'G';
	public static final char MOU_VERIFY_ONLY = 'V';
	public static final char MOU_SIGNATURE_ONLY = 'S';
	public static final char MOU_DERIVE_KEYS = 'X';
	public static final char MOU_NO_RESTRICTIONS = 'N';
	
	public static final char KA_DEA = 'D';
	public static final char KA_TDEA = 'T';
	public static final char KA_AES = 'A';
	public static final char KA_HMAC_SHA_1 = 'H';
	public static final char KA_RSA = 'R';
	public static final char KA_DSA = 'S';
	public static final char KA_ELLIPTIC_CURVE = 'E';
	
	/**
	 * Exportability letters are stored in the byte field mExportability; as compile-time constants
	 * they narrow to byte without a cast in assignments, and dump casts them back to char.
	 */
	public static final char KE_EXPORTABLE_UNDER_KEK = 'E';
	public static final char KE_SENSITIVE = 'S';
	public static final char KE_NON_EXPORTABLE = 'N';
	
	public byte mKeyUsage;
	public char mKeyAlgorithm;
	public char mModeOfUse;
	public byte mVersionNumber;
	public byte mExportability;
	
	/**
	 * Fills in triple-DES, an unused version and non-exportable, so callers give only usage and
	 * mode of use.
	 */
	public KeyCfg(byte keyUsage, char mou) {
		mKeyUsage = keyUsage;
		mKeyAlgorithm = KA_TDEA;
		mModeOfUse = mou;
		mVersionNumber = KVN_NOT_USED;
		mExportability = KE_NON_EXPORTABLE;
	}
	
	/**
	 * Stores all five values unchecked; passing a KE_ letter as ke needs an explicit byte cast,
	 * since method arguments get no constant narrowing.
	 */
	public KeyCfg(byte keyUsage, char keyAlgo, char mou, byte kvn, byte ke) {
		mKeyUsage = keyUsage;
		mKeyAlgorithm = keyAlgo;
		mModeOfUse = mou;
		mVersionNumber = kvn;
		mExportability = ke;
	}
	
	/**
	 * Leaves Java defaults: usage 0, which reads as BDK, and zero chars for algorithm and mode,
	 * which convertModeOfUseToStr reports as unknown.
	 */
	public KeyCfg() {
		
	}
	
	/**
	 * Switches on the signed byte, so for example 0x14 gives "PIN encryption" while 0x18 falls to
	 * the default.
	 */
	public static String convertKeyUsageToStr(byte keyUsage) {
		String keyUsageStr;
		switch(keyUsage) {
		
		case KU_BDK:
			keyUsageStr = "BDK";
			break;
		case KU_CVK:
			keyUsageStr = "card verification key";
			break;
		case KU_DATA_ENCRYPTION:
			keyUsageStr = "data encryption";
			break;
		case KU_DUKPT_INIT_KEY:
			keyUsageStr = "DUKPT init key";
			break;
		case KU_EMV_IMK_APP_CRYPTOGRAMS:
			keyUsageStr = "IMK : app cryptograms";
			break;
		case KU_EMV_IMK_CARD_PERSONALIZATION:
			keyUsageStr = "IMK : card personalization";
			break;
		case KU_EMV_IMK_DATA_AUTHENTICATION_CODE:
			keyUsageStr = "IMK : data authentication code";
			break;
		case KU_EMV_IMK_DYNAMIC_NUM:
			keyUsageStr = "IMK : dynamic num";
			break;
		case KU_EMV_IMK_OTHER:
			keyUsageStr = "IMK : other";
			break;
		case KU_EMV_IMK_SECURE_MSG_FOR_CONFIDENTIALITY:
			keyUsageStr = "IMK : secure msg for confidentiality";
			break;
		case KU_EMV_IMK_SECURE_MSG_FOR_INTEFRITY:
			keyUsageStr = "IMK : secure msg for intefrity";
			break;
		case KU_IV:
			keyUsageStr = "IV";
			break;
		case KU_ISO_16609_MAC_ALGORITHM_1:
			keyUsageStr = "iso 16609 mac algorithm 1";
			break;
		case KU_ISO_9797_1_MAC_ALGORITHM_1:
			keyUsageStr = "iso 9797_1 mac algorithm 1";
			break;
		case KU_ISO_9797_1_MAC_ALGORITHM_2:
			keyUsageStr = "iso 9797_1 mac algorithm 2";
			break;
		case KU_ISO_9797_1_MAC_ALGORITHM_3:
			keyUsageStr = "iso 9797_1 mac algorithm 3";
			break;
		case KU_ISO_9797_1_MAC_ALGORITHM_4:
			keyUsageStr = "iso 9797_1 mac algorithm 4";
			break;
		case KU_ISO_9797_1_MAC_ALGORITHM_5:
			keyUsageStr = "iso 9797_1 mac algorithm 5";
			break;
		case KU_KBPK:
			keyUsageStr = "TR-31 Key Block Protection Key";
			break;
		case KU_KEY_ENC_OR_WRAP:
			keyUsageStr = "key enc or wrap";
			break;
		case KU_KPV:
			keyUsageStr = "PIN verification, other algorithm";
			break;
		case KU_PIN_ENCRYPTION:
			keyUsageStr = "PIN encryption";
			break;
		case KU_PIN_VERIFICATION_IBM_3624:
			keyUsageStr = "PIN verification, IBM 3624";
			break;
		case KU_PIN_VERIFICATION_VISA_PVV:
			keyUsageStr = "PIN verification, VISA PVV";
			break;
		case KU_TRACK_DATA_ENCRYPTION:
			keyUsageStr = "track data encryption";
			break;
		case KU_LAKALA_TMK:
			keyUsageStr = "LAKALA TMK";
			break;
		default:
			keyUsageStr = "unknown";
			break;
		}
		return keyUsageStr;
	}
	
	/**
	 * Maps a mode-of-use letter to text; lowercase or unlisted letters give "unknown".
	 */
	public static String convertModeOfUseToStr(char modeOfUse) {
		String modeOfUseStr;
		switch(modeOfUse) {
		case MOU_ENC_DEC_WRAP_UNWRAP:
			modeOfUseStr = "both enc, dec; wrap, unwrap";
			break;
		case MOU_DEC_OR_UNWRAP_ONLY:
			modeOfUseStr = "dec/unwrap only";
			break;
		case MOU_ENC_OR_WRAP_ONLY:
			modeOfUseStr = "enc/wrap only";
			break;
		case MOU_DERIVE_KEYS:
			modeOfUseStr = "derive keys";
			break;
		case MOU_GENERATE_AND_VERIFY:
			modeOfUseStr = "both generate and verify";
			break;
		case MOU_GENERATE_ONLY:
			modeOfUseStr = "generate only";
			break;
		case MOU_NO_RESTRICTIONS:
			modeOfUseStr = "no restrictions";
			break;
		case MOU_SIGNATURE_ONLY:
			modeOfUseStr = "signature only";
			break;
		case MOU_VERIFY_ONLY:
			modeOfUseStr = "verify only";
			break;
		default:
			modeOfUseStr = "unknown";
			break;
		}
		return modeOfUseStr;
	}
	
	/**
	 * Only KVN_NOT_USED is named, so a version of 5 prints as unknown.
	 */
	public static String convertVersionNumberToStr(byte versionNumber) {
		String versionNumberStr;
		switch(versionNumber) {
		case KVN_NOT_USED:
			versionNumberStr = "not used";
			break;
		default:
			versionNumberStr = "unknown";
			break;
		}
		return versionNumberStr;
	}
	
	/**
	 * Writes five debug lines, each prefixed with the indent string from Utils.
	 */
	public void dump(String tag, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "mKeyUsage : " 
				+ convertKeyUsageToStr(mKeyUsage));
		// No converter exists for the algorithm, so the raw letter is logged, for example T for
		// triple-DES.
		Log.d(tag, indentStr + "mKeyAlgorithm : " + mKeyAlgorithm);
		Log.d(tag, indentStr + "mModeOfUse : " 
				+ convertModeOfUseToStr(mModeOfUse));
		Log.d(tag, indentStr + "mVersionNumber : " 
				+ convertVersionNumberToStr(mVersionNumber));
		// The cast turns the stored byte back into its letter, so 78 prints as N rather than the
		// number.
		Log.d(tag, indentStr + "mExportability : " + (char)mExportability);
	}
}
