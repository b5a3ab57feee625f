/*
 * Builds, once, a shared pair of EMV terminal settings: fixed terminal data such as acquirer,
 * country and currency codes, and a configuration of terminal type, capabilities and supported
 * features. init fills both static objects, and the two getters hand out those same objects, so
 * the getters return null until init has run.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.UnsupportedEncodingException;

public class EmvConfig {
	private static TerminalFixData fixData;
	private static TerminalConfiguration termConfig;
	/**
	 * Set only at the end of init, so a repeated call returns at once and keeps the objects
	 * already built.
	 */
	private static boolean isInited = false;

	/**
	 * 初始化(请根据实际情况修改参数)
	 */
	public static void init() {
		if (isInited) {
			return;
		}

		// 初始化基础配置信息
		fixData = new TerminalFixData();
		fixData.setAquirerID(BytesUtil.hexString2Bytes("012345678900"));
		fixData.setCountryCode(BytesUtil.hexString2Bytes("0156"));
		fixData.setTransactionCurrency(BytesUtil.hexString2Bytes("0156"));
		fixData.setMerchantCategoryCode(BytesUtil.hexString2Bytes("5311"));
		fixData.setReferenceCurrency(BytesUtil.hexString2Bytes("0156"));
		fixData.setReferenceCurrencyExp((byte) 2);

		// 设置其他参数
		termConfig = new TerminalConfiguration();
		termConfig.setTmType((byte) 0x22);
		termConfig.setTmCap(BytesUtil.hexString2Bytes("E0F0C8"));
		termConfig.setTmCapAd(new byte[] { 111, 0, -16, -16, 1 });
		termConfig.setSupPSESelect((byte) 1);
		termConfig.setSupAppConfirm((byte) 1);
		termConfig.setSupAppDispOrder((byte) 1);
		termConfig.setSupMulLang((byte) 0);
		termConfig.setSupIssCertCheck((byte) 1);
		termConfig.setSupDDOLFlag((byte) 1);
		termConfig.setSupBypassPIN((byte) 1);
		termConfig.setSupFlrLmtCheck((byte) 1);
		termConfig.setSupRndOnlineSlt((byte) 1);
		termConfig.setSupVeloCheck((byte) 1);
		termConfig.setSupTransLog((byte) 1);
		termConfig.setTmRmCheckFlag((byte) 1);
		termConfig.setSupTmActionCode((byte) 1);
		termConfig.setSupForceOnline((byte) 1);
		termConfig.setSupForceAccept((byte) 1);
		termConfig.setSupAdvice((byte) 1);
		termConfig.setSupIssCertCheck((byte) 1);
		termConfig.setSupCardVoiceRef((byte) 1);
		termConfig.setSupBatchCollect((byte) 1);
		termConfig.setSupOnlineCollect((byte) 0);
		termConfig.setSupTDOLFlag((byte) 1);
		try {
			// getBytes with a named charset declares the checked UnsupportedEncodingException, so
			// the try is required; the three digits encode as the ASCII bytes 0x30 0x32 0x35.
			termConfig.setPOSEntryMode("025".getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
		}
		// Set last, so if a setter above throws, the flag stays false and the next init call
		// rebuilds both objects.
		isInited = true;
	}

	/**
	 * Returns the shared field itself, so every caller sees the same object and any change made to
	 * it.
	 */
	public static TerminalFixData getTerminalFixData() {
		return fixData;
	}

	public static TerminalConfiguration getTerminalConfig() {
		return termConfig;
	}
}
