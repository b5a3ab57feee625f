/*
 * Declares the contract for a PBOC card transaction, together with its callbacks and result codes.
 * A caller registers a PBOCTransactionHandler and sets options such as terminal and merchant IDs,
 * amount, and EC or QPBOC mode. It then starts a contact, contactless or background flow. Each
 * request to the handler carries a small reply interface, such as ApplicationSelectionHandler or
 * PinConfirmHandler, which the caller invokes to answer. Outcomes come back as int codes from the
 * constant groups below and as TLV strings, through the finish and action-analysis callbacks and
 * through the getters.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.PausableHandler;

import java.util.List;

/**
 * PBOC业务
 * 
 */
public interface PBOCTransaction {
	/**
	 * PBOC交易完成回调接口
	 * 
	 */
	public interface PBOCTransactionHandler {
		/**
		 * 请求指定金额
		 * 
		 * @param handler
		 */
		void requireAmount(AmountInputHandler handler);

		/**
		 * 选择应用回调
		 * 
		 * @param aList
		 * @param handler
		 */
		void onSelectApplication(List<CandidateAppInfo> aList,
				ApplicationSelectionHandler handler);

		/**
		 * 确认卡信息
		 * 
		 * @param cardNo
		 * @param cardholder
		 * @param expire
		 * @param handler
		 */
		void confirmCardInfo(String cardNo, String cardholder, String expire,
				CardInfoConfirmHandler handler);

		/**
		 * 确认证书信息
		 * 
		 * @param certType
		 * @param certNo
		 * @param handler
		 */
		void confirmCertInfo(String certType, String certNo,
				CertInfoConfirmHandler handler);

		/**
		 * 持卡人验证——联机pin
		 * 
		 * @param handler
		 */
		void cardHolderValidateOnlinePin(PinConfirmHandler handler);

		/**
		 * 持卡人验证——脱机pin
		 * 
		 * @param needTimes
		 * @param handler
		 */
		void cardHolderValidateOfflinePin(int needTimes,
				PinConfirmHandler handler);

		/**
		 * 交易完成回调
		 * 
		 * @param resultCode
		 * @param tlvResult
		 */
		void onPBOCTransactionFinish(int resultCode, String tlvResult);

		/**
		 * 行为分析结果回调
		 * 
		 * @param at
		 * @param tlvResult
		 */
		void onActionAnalysisResult(int at, String tlvResult);

		/**
		 * 显示对话框接口
		 * 
		 * @param title
		 * @param msg
		 * @param buttons
		 * @param dialogType
		 * @param editMode
		 * @param handler
		 */
		void showDialog(String title, String msg, String[] buttons,
				int dialogType, int editMode, DialogInterface handler);
	}

	/**
	 * 指定金额输入回调接口
	 * 
	 */
	public interface AmountInputHandler {
		/**
		 * 完成金额输入
		 * 
		 */
		void finish();
	}

	/**
	 * 应用选择回调接口
	 * 
	 */
	public interface ApplicationSelectionHandler {
		/**
		 * 用户选择应用
		 * 
		 * @param index
		 *            应用序号
		 */
		void select(int index);
	}

	/**
	 * 卡信息确认回调接口
	 * 
	 */
	public interface CardInfoConfirmHandler {
		/**
		 * 用户确认卡信息
		 * 
		 */
		void confirm();
	}

	/**
	 * 证书信息确认回调接口
	 * 
	 */
	public interface CertInfoConfirmHandler {
		/**
		 * 证书匹配&用户确认
		 * 
		 */
		void confirm();

		/**
		 * 证书不匹配
		 * 
		 */
		void notmatch();

		/**
		 * 用户取消
		 * 
		 */
		void cancel();
	}

	/**
	 * 密码确认回调接口
	 * 
	 */
	public interface PinConfirmHandler {
		/**
		 * 密码确认
		 * 
		 * @param pin
		 */
		void confirm(byte[] pin);

		/**
		 * 用户取消
		 * 
		 */
		void cancel();
	}

	/**
	 * 对话框回调接口
	 * 
	 */
	public interface DialogInterface {
		/**
		 * 点击按钮
		 * 
		 * @param button
		 *            按钮代号
		 */
		void clickButton(int button);
	}

	/**
	 * Action-analysis codes count up from 0. ONLINE_RESULT_TC and ONLINE_RESULT_AAC reuse the
	 * values 0 and 1, so a bare 0 or 1 has meaning only together with the call it came from.
	 */
	int AARESULT_TC = 0x00;
	int AARESULT_AAC = 0x01;
	int AARESULT_ARQC = 0x02;

	// 脚本执行结果
	int ONLINE_RESULT_TC = 0x00;
	int ONLINE_RESULT_AAC = 0x01;
	/**
	 * Online-processing codes other than TC and AAC are this base plus a step. For example,
	 * ONLINE_RESULT_NO_SCRIPT = 0xFD00 + 0x04 = 0xFD04. The steps run from 1 to 5 but are declared
	 * out of order.
	 */
	int ONLINE_RESULT_OFFSET = 0xFD00;
	int ONLINE_RESULT_NO_SCRIPT = ONLINE_RESULT_OFFSET + 0x04;
	int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = ONLINE_RESULT_OFFSET + 0x01;
	int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = ONLINE_RESULT_OFFSET + 0x02;
	int ONLINE_RESULT_OFFLINE_TC = ONLINE_RESULT_OFFSET + 0x03;
	int ONLINE_RESULT_TOO_MANY_SCRIPT = ONLINE_RESULT_OFFSET + 0x05;

	/**
	 * QPBOC codes use the base 0xFB00 with steps 1 to 7, so QPBOC_ARQC is 0xFB01 and
	 * QPBOC_NOT_CPU_CARD is 0xFB07. The separate bases 0xFB00, 0xFD00 and 0xFF00 keep these three
	 * groups from colliding.
	 */
	int QPBOC_OFFSET = 0xFB00;
	int QPBOC_ARQC = QPBOC_OFFSET + 0x01;
	int QPBOC_AAC = QPBOC_OFFSET + 0x02;
	int QPBOC_ERROR = QPBOC_OFFSET + 0x03;
	int QPBOC_TC = QPBOC_OFFSET + 0x04;
	int QPBOC_CONT = QPBOC_OFFSET + 0x05;
	int QPBOC_NO_APP = QPBOC_OFFSET + 0x06;
	int QPBOC_NOT_CPU_CARD = QPBOC_OFFSET + 0x07;

	/**
	 * Card interface values start at 0, while transaction categories start at 1, so no category
	 * uses 0.
	 */
	int CARD_INSERT = 0; // 接触式
	int CARD_RF = 1; // 双界面非接
	int CATEGORY_PURCHASE = 1; // 消费事务
	int CATEGORY_EC_LOAD = 2; // 现金圈存事务
	int CATEGORY_QUERY = 3; // 查询事务
	int CATEGORY_VOID = 4; // 脱机撤销事务
	int CATEGORY_AUTH = 5; // 联机授权事务

	// PBOC事务运行结果
	int EMV_SUCCESS = 0;
	/**
	 * Failure codes are this base plus steps 0x01 to 0x11. That gives 17 codes, from EMV_FALLBACK
	 * = 0xFF01 to EMV_BALANCE_EXCEED = 0xFF11; only success is 0.
	 */
	int EMV_RESULT_OFFSET = 0xFF00;
	int EMV_FALLBACK = EMV_RESULT_OFFSET + 0x01;
	int EMV_ERROR = EMV_RESULT_OFFSET + 0x02;
	int EMV_DATA_AUTH_FAIL = EMV_RESULT_OFFSET + 0x03;
	int EMV_APP_BLOCKED = EMV_RESULT_OFFSET + 0x04;
	int EMV_NOT_ECCARD = EMV_RESULT_OFFSET + 0x05;
	int EMV_UNSUPPORT_ECCARD = EMV_RESULT_OFFSET + 0x06;
	int EMV_AMOUNT_EXCEED_ON_PURELYEC = EMV_RESULT_OFFSET + 0x07;
	int EMV_SET_PARAM_ERROR = EMV_RESULT_OFFSET + 0x08;
	int EMV_PAN_NOT_MATCH_TRACK2 = EMV_RESULT_OFFSET + 0x09;
	int EMV_CARD_HOLDER_VALIDATE_ERROR = EMV_RESULT_OFFSET + 0x0a;
	int EMV_PURELYEC_REJECT = EMV_RESULT_OFFSET + 0x0b;
	int EMV_BALANCE_INSUFFICIENT = EMV_RESULT_OFFSET + 0x0c;
	int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = EMV_RESULT_OFFSET + 0x0d;
	int EMV_CARD_BIN_CHECK_FAIL = EMV_RESULT_OFFSET + 0x0e;
	int EMV_CARD_BLOCKED = EMV_RESULT_OFFSET + 0x0f;
	int EMV_MULTI_CARD_ERROR = EMV_RESULT_OFFSET + 0x10;
	int EMV_BALANCE_EXCEED = EMV_RESULT_OFFSET + 0x11;

	/**
	 * 启动PBOC事务
	 * 
	 * @param currentHandlerNumber
	 */
	void start(int currentHandlerNumber);

	/**
	 * 处理联机应答数据
	 * 
	 * @param authorisationResult
	 * @param results
	 * @param icAuthData
	 * @param scriptResults
	 * @return
	 */
	int onlineDataProcess(byte authorisationResult, byte results,
			String icAuthData, StringBuilder scriptResults);

	/**
	 * 快速PBOC交易
	 * 
	 */
	void startQPBOCSale();

	void startQPBOCSimple();

	/**
	 * 后台快速PBOC交易
	 * 
	 * @param timeoutSeconds
	 */
	void startQPBOCSaleInBackground(int timeoutSeconds);

	/**
	 * 后台快速PBOC交易
	 * 
	 */
	void startQPBOCSaleInBackground();

	void setSupportEC(boolean isSupport);

	void setOnlySupportEC();

	void setSupportPBOCFirst(boolean isSupport);

	void setCheckBalanceLimitEnabled(boolean isEnabled);

	void setSkipSriptErrorCheck(boolean isSkip);

	void setProcCode(String value);

	void setTerminalId(String value);

	void setMerchantId(String value);

	void startQPBOCQuery();

	void setMerchantName(String value);

	void setUseQPBOC(boolean isWave);

	/**
	 * 取消交易
	 * 
	 * @return
	 */
	boolean abort();

	/**
	 * hasScriptResult and isScriptError are separate boolean queries, so the presence of script
	 * results and a script error are reported independently.
	 */
	boolean hasScriptResult();

	boolean isScriptError();

	/**
	 * 是否是电子现金交易
	 * 
	 * @return
	 */
	boolean isECTransaction();

	String getCardOrg();

	int getCardType();

	boolean isUseQPBOC();

	boolean isSimpleProcess();

	void setTransAmount(int amount);

	CandidateAppInfo getCandidateAppInfo();

	String getUploadScriptTLV();

	String getReversalTLV();

	String getResultTLV();

	String getARQCTLV();

	/**
	 * Registers the handler that receives the amount, application, card, certificate, PIN, dialog,
	 * action-analysis and finish callbacks declared above.
	 */
	void setTransactionHandler(PBOCTransactionHandler handler);

	RFCpuCardDriver getCardDriver();

	/**
	 * Takes several tags in one array and returns one String, whereas getTransData below takes a
	 * single tag.
	 */
	String getAppTLVList(String[] dataList);

	String getTransData(String tag);

	/**
	 * 获取UI处理器
	 * 
	 */
	PausableHandler getUIHandler();

	/**
	 * 获取交易类别
	 * 
	 * @return
	 */
	int getTransCategory();

	/**
	 * 交易是否已经开始
	 * 
	 * @return
	 */
	boolean isStartBefore();

}
