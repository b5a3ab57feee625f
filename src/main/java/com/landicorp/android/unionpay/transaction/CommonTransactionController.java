/*
 * Interprets host replies for card transactions on top of EMVTransactionController and moves the
 * flow on, either by passing a step name such as error, quit or need_confirm to the UI controller
 * or by invoking the next step. A reply enters through handleNormalTransferResult for the magnetic
 * path or handleEMVTransferResult for the chip path, and its echoed ISO 8583 fields are compared
 * with the request in checkAllFields. On the chip path, finalProcess then builds the tag data
 * handed to the card and acts on the status that onlineDataProcess returns. Reversal state lives
 * in the context's reversal data: changeReversalReason sets the reason code, modifyReversalPacket
 * fills fields 61 and 39 before a reversal is sent, and handleReversalTransferResult retries while
 * hasNextReversal allows. Script results are staged in the EmvScriptManager singleton by
 * finalProcess and cleared after the script upload succeeds or runs out of retries.
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.EMVTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.data.EmvScriptManager;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.TimeUpdater;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class CommonTransactionController extends EMVTransactionController {

	private static final String TAG = "CommonTransactionController";

	/**
	 * Field 39 codes treated as host approval. On the magnetic path, membership decides whether
	 * the card id and record are saved. On the chip path, any member is handed to the card as 00.
	 * A member arriving together with the timeout result 7 is rejected as a packet check error.
	 */
	private List<String> successCodes;

	public CommonTransactionController() {
		// Turns off state messages and sets the name used for the script-result notification
		// transaction.
		this.setNotifyStateMessage(false);
		this.setScriptUploadTransName("脚本处理结果通知");
		this.successCodes = Arrays.asList("00"/* 交易成功 */, "10", "11"/*
																		 * 本码为EMV
																		 * 批准交易
																		 * ，
																		 * 中心认为
																		 * 交易成功
																		 */, "A2", "A4",
		/* A5,A6 */"A5", "A6");
	}

	/**
	 * 更新当前日期时间
	 */
	protected void updateSystemDateTime(FinanceApplication app) {
		// Field 13 carries the reply date and field 12 the time. The clock is set only when the
		// context holds commStatus=success, which the reply handlers write for results 0 and 7.
		TransactionContext context = app.getTransactionContext();
		ISO8583Packet responsePacket = context.getResponsePacket();
		String date = responsePacket.getField(13);
		String time = responsePacket.getField(12);
		if ("success".equals(context.getValue("commStatus"))) {
			TimeUpdater.setCurrentDateTime(date, time);
		}
	}

	@Override
	protected void onAfterTransfering(FinanceApplication app,
			UIController controller, NextStepInvoker nextStepInvoker) {
		// The clock is updated from the reply before the step ends with success.
		this.updateSystemDateTime(app);
		this.finishStep(controller, "success");
	}

	@Override
	protected void onTransfering(final UIController ui,
			final Transaction transaction, final NextStepInvoker invokeListener) {
		super.onTransfering(ui, transaction, invokeListener);
		ui.showInfo("正在处理");
	}

	@Override
	protected void uploadScript(FinanceApplication app,
			final TransactionController.UIController controller,
			NextStepInvoker nextStepInvoker) {
		super.uploadScript(app, controller, nextStepInvoker);
		// The superclass upload always runs first. The notice appears only when the script manager
		// holds a record and script upload is enabled for this transaction.
		if (this.hasEMVScript(app)
				&& this.isUploadScriptEnabledInThisTransaction()) {
			controller.showInfo("正在上送脚本通知");
		}
	}

	@Override
	protected void handleNormalTransferResult(final UIController ui,
			final int result, final String message,
			final Transaction transaction, final TransactionContext context,
			final NextStepInvoker invokeListener) {
		switch (result) {
		// Result 7 (timeout, per the comment) stores the reply date and sets reversal reason A0.
		// It has no break, so it then falls through into the reply handling of case 0.
		case 7:
			this.saveReplyDateForReversal(context, false);
			this.changeReversalReason(context, "A0", false);// 超时
		case 0: {
			// Written before any validation, so commStatus reads success even when the checks
			// below reject the reply.
			context.setValue("commStatus", "success");
			ISO8583Packet req = context.getPacket();
			ISO8583Packet resp = context.getResponsePacket();
			String responseCode = resp.getField(39);
			final boolean arcSucc = successCodes.contains(responseCode);
			
			// 无应答码，或超时后返回成功码，均按校验错处理
			if (responseCode == null
					|| (arcSucc && result == 7)) {
				// 校验错误
				this.setLastError("数据包校验错，请重做交易!");
				// A missing code, and an approval code after a timeout, both end as a check error.
				// Only the missing-code case drops the pending reversal, so a late approval after
				// a timeout keeps its A0 reversal.
				this.finishStep(ui, "error");
				if (responseCode == null) {
					// 不回冲
					this.clearReversalData();
				}
				break;
			}
			// 数据有效
			try {
				// 成功需要校验域
				this.checkAllFields(req, resp);
			} catch (FieldInvalidException e) {
				// Any field mismatch ends the step with that field's message and leaves the
				// reversal data in place.
				this.setLastError(e.getMessage());
				this.finishStep(ui, "error");
				break;
			}

			if (arcSucc) {
				// Approvals store the card id from field 63 and save the record. If saving fails,
				// the handler breaks out here without clearing reversal data or finishing the
				// step.
				this.saveCardId(context);
				if (!this.saveRecord()) {
					break;
				}
			}
			// Reached by every code that passed validation, approved or declined, so declines such
			// as 55 or 98 also drop the reversal.
			this.clearReversalData();// 成功后，需要清除冲正数据
			// 此处需要根据不同的应答码，分别处理
			if (responseCode.equals("10")) {
				// 10--EMV批准交易，14个域
				invokeListener.invoke();
			} else if (responseCode.equals("11")) {
				// 11--EMV批准交易，20个域，中心处理成功
				invokeListener.invoke();
			} else if (Arrays.asList("A2", "A4", "A5", "A6").contains(
					responseCode)) {
				// A2--消费成功，但MIS未收到通知
				// A4--消费撤销成功，但MIS未收到通知
				// A5--预授权成功，但MIS未收到通知
				// A6--预授权完成(请求)成功，但MIS未收到通知
				invokeListener.invoke();
			} else if (Arrays.asList("77", "99", "A0").contains(responseCode)) {
				// 77--POS不能交易
				// 99 -- POS终端未登录，不处理，标记未登录状态
				// A0--POS超时
				context.setGlobalValue("isLogin", "false");
				// Codes 77, 99 and A0 also mark the terminal as logged out through the global
				// isLogin=false before ending with an error.
				this.setLastError(this.getDescription(responseCode));
				this.finishStep(ui, "error");
			} else if ("00".equals(responseCode)) {
				// 00--允许交易
				invokeListener.invoke();
			} else if ("55".equals(responseCode)
					&& "02".equals(context.getValue("im_pan"))) {
				// 55--PIN密码错误,刷卡导致
				this.setLastError(this.getDescription(responseCode));
				// For a PIN error when im_pan is 02, fields 52 (PIN data) and 26 (PIN capture
				// code) are removed from the request packet, and the step ends with pwd_error.
				context.getPacket().removeField(52);
				context.getPacket().removeField(26);
				this.finishStep(ui, "pwd_error");
			} else if ("98".equals(responseCode)
					&& transaction.getName().startsWith("磁条卡现金充值")) {
				// 磁条卡现金充值无效报文
				this.setLastError(this.getDescription(responseCode));
				// Code 98 for a magnetic-stripe cash top-up ends with need_confirm instead of
				// error.
				this.finishStep(ui, "need_confirm");
			} else if ("94".equals(responseCode)
					&& transaction.getName().startsWith("离线上送")) {
				// 离线上送的94按成功处理
				invokeListener.invoke();
			} else {
				// Any other code, unknown ones included, ends as an error. getDescription falls
				// back to the code followed by a transaction-failed text.
				this.setLastError(this.getDescription(responseCode));
				this.finishStep(ui, "error");
			}
			break;
		}
		case 3:
		case 11:
			// Results 3 and 11 drop the reversal and report the transport message. The chip
			// handler instead lets the card finish these.
			this.clearReversalData();// 不冲正
			this.setLastError(message);
			this.finishStep(ui, "error");
			break;
		case 5:
			// For result 5, a magnetic-stripe cash top-up ends with need_confirm and leaves the
			// reversal reason untouched. Every other transaction sets reason 98 and errors.
			if (transaction.getName().startsWith("磁条卡现金充值")) {
				// 磁条卡现金充值,接受超时需要列印确认单
				this.finishStep(ui, "need_confirm");
			} else {
				// 数据接收错误，需要冲正
				this.changeReversalReason(context, "98", false);
				this.setLastError(message);
				this.finishStep(ui, "error");
			}
			break;
		case 6:
		case 8:
		case 9:
			// Results 6, 8 and 9 drop the reversal and fail with the transport message.
			this.clearReversalData();
			this.setLastError(message);
			this.finishStep(ui, "error");
			break;
		case 12:
			this.clearReversalData();
			// Result 12 drops the reversal and ends the step with quit rather than error.
			this.finishStep(ui, "quit");
			break;
		default:
			// 理论上不会走到这里,如果实在走到，设置错误信息，并交给finish()
			this.setLastError(message);
			this.finishStep(ui, "error");
			break;
		}
	}

	@Override
	protected void handleEMVTransferResult(final UIController ui,
			final int result, final String message,
			final Transaction transaction, final TransactionContext context,
			final NextStepInvoker invokeListener) {
		switch (result) {
		// Same timeout fallthrough as the magnetic path: the reply date and reason A0 are saved,
		// then case 0 runs.
		case 7:
			this.saveReplyDateForReversal(context, false);
			this.changeReversalReason(context, "A0", false);// 超时
		case 0: {
			context.setValue("commStatus", "success");
			ISO8583Packet req = context.getPacket();
			ISO8583Packet resp = context.getResponsePacket();
			String responseCode = resp.getField(39);
			final boolean arcSucc = successCodes.contains(responseCode);
			// 无应答码，或超时后返回成功码，均按校验错处理
			if (responseCode == null
					|| (arcSucc && result == 7)) {
				// 校验错误
				this.setLastError("数据包校验错，请重做交易!");
				// Same check-error rule as the magnetic path: only a missing code clears the
				// reversal.
				this.finishStep(ui, "error");
				if (responseCode == null) {
					// 不回冲
					this.clearReversalData();
				}
				break;
			}

			// 成功类应答码统一按00交给卡片处理
			final String onlineARC = arcSucc ? "00" : responseCode;
			// 数据有效
			try {
				// 成功需要校验域
				this.checkAllFields(req, resp);
			} catch (FieldInvalidException e) {
				this.setLastError(e.getMessage());
				this.finishStep(ui, "error");
				break;
			}

			// onlineARC becomes 00 for every successCodes member and stays the raw code otherwise.
			// For example, A4 becomes 00 while 51 stays 51. This handler runs finalProcess with
			// that code when waitKey calls it back.
			final TransactionController.KeyHandler pauseToFinalProcess = new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					CommonTransactionController.this.finalProcess(onlineARC, 0,
							0, ui, context, invokeListener);
					return true;
				}
			};
			if (Arrays.asList("11", "A2", "A4", "A5", "A6").contains(
					responseCode)) {
				// 11--EMV批准交易，20个域，中心处理成功
				// A2--消费成功，但MIS未收到通知
				// A4--消费撤销成功，但MIS未收到通知
				// A5--预授权成功，但MIS未收到通知
				// A6--预授权完成(请求)成功，但MIS未收到通知
				ui.showInfo(this.getDescription(responseCode));
				// Approval codes with their own description are shown first, then waitKey(1000)
				// defers finalProcess. Codes 10 and 00 skip the pause and reach finalProcess in
				// the else branch.
				ui.waitKey(1000, pauseToFinalProcess);
			} else if (Arrays.asList("77", "99", "A0").contains(responseCode)) {
				// 77--POS不能交易
				// 99 -- POS终端未登录，不处理，标记未登录状态
				// A0--POS超时
				this.clearReversalData();// 不需要回冲了
				context.setGlobalValue("isLogin", "false");
				this.setLastError(this.getDescription(responseCode));
				this.finishStep(ui, "error");
			} else {
				// 00--PBOC,qPBOC都应该进IC卡交互
				this.finalProcess(onlineARC, 0, 0, ui, context, invokeListener);
			}
			// All remaining codes, declines included, go to finalProcess with the raw code, so the
			// card completes the transaction.
			break;
		}
		case 5:
		case 3:
		case 11: {
			// Results 5, 3 and 11 do not fail at once. After a timeout message, finalProcess runs
			// with a null code and result 1, so no 8A tag is built. Only result 5 sets reversal
			// reason 98.
			if (result == 5) {
				this.changeReversalReason(context, "98", false);
			}
			ui.showInfo(result == 5 ? "数据接收超时"
					: "网络连接超时");
			ui.waitKey(500, new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					CommonTransactionController.this.finalProcess(null, 1, 0,
							ui, context, invokeListener);
					return true;
				}
			});
			break;
		}
		case 6:
		case 8:
		case 9:
			// Results 6, 8 and 9 drop the reversal and fail exactly as on the magnetic path.
			this.clearReversalData();
			this.setLastError(message);
			this.finishStep(ui, "error");
			break;
		case 12:
			this.clearReversalData();
			this.finishStep(ui, "quit");
			break;
		default:
			// 理论上不会走到这里,如果失败，设置错误信息，并交给finish()
			this.setLastError(message);
			this.finishStep(ui, "error");
			break;
		}
	}

	protected void checkAllFields(ISO8583Packet req, ISO8583Packet resp)
			throws FieldInvalidException {
		// 增加校验全部，接收到的报文，必须按照不同的类型，分不同的细节来逐一校验
		// 以下为通用校验，如果有特例，再做特别处理
		this.checkMessageId(req, resp);
		// Checks run in order and stop at the first failure. Terminal id (41) and merchant id (42)
		// must be present in both packets. Trace (11), processing code (3) and amount (4) are
		// compared only when both packets carry them.
		this.checkEquals(req, resp, 41, true, "返回终端号错误!");
		this.checkEquals(req, resp, 42, true, "返回商户号错误!");
		this.checkEquals(req, resp, 11, false, "返回流水号错误!");
		this.checkEquals(req, resp, 3, false, "返回处理码错误!");
		// A reply with code 10 is exempt from the amount check, per the 14-field note.
		if (!"10".equals(resp.getField(39))) {
			// 只有14个域的10不用校验金额
			this.checkEquals(req, resp, 4, false, "返回金额错误!");
		}
	}

	protected void checkMessageId(ISO8583Packet req, ISO8583Packet resp)
			throws FieldInvalidException {
		// The reply message type must equal the request type plus 10 numerically, so request 0200
		// expects 0210. A missing reply type fails, and a non-numeric type throws
		// NumberFormatException instead of FieldInvalidException.
		String reqMessageId = req.getField(0);
		String respMessageId = resp.getField(0);
		if (respMessageId == null) {
			throw new FieldInvalidException("应答报文错误");
		}
		if (Integer.parseInt(reqMessageId) + 10 != Integer
				.parseInt(respMessageId)) {
			throw new FieldInvalidException("应答消息码错");
		}
	}

	protected void checkEquals(ISO8583Packet req, ISO8583Packet resp,
			int fieldNo, boolean mustCheck, String errorMessage)
			throws FieldInvalidException {
		// When either field is missing, mustCheck decides: true throws and false accepts. When
		// both exist they must match exactly as strings, so 000001 and 1 differ.
		String req11 = req.getField(fieldNo);
		String resp11 = resp.getField(fieldNo);
		boolean undefine = resp11 == null || req11 == null;
		if (undefine) {
			if (mustCheck) {
				throw new FieldInvalidException(errorMessage);
			}
		} else if (!req11.equals(resp11)) {
			throw new FieldInvalidException(errorMessage);
		}

	}

	/**
	 * Checked exception carrying the user-facing error text, which the handlers pass to
	 * setLastError.
	 */
	class FieldInvalidException extends Exception {
		private static final long serialVersionUID = 1L;

		public FieldInvalidException(String msg) {
			super(msg);
		}
	}

	/**
	 * 保存卡片ID
	 */
	public void saveCardId(TransactionContext context) {
		// The first three characters of response field 63 form the card id, and a missing or
		// shorter field leaves cardId and cardType unset. For example, a field starting with CUP
		// gives cardType 1, while one starting with ABC gives cardType 2.
		String tmp = context.getResponseField("63");
		if (tmp == null || tmp.length() < 3) {
			return;
		}
		String cardId = tmp.substring(0, 3);
		/**
		 * 卡片ID为000或CUP时cardType为1，否则为2
		 * */
		if ("000".equals(cardId) || "CUP".equals(cardId)) {
			context.setValue("cardType", "1");
		} else {
			context.setValue("cardType", "2");
		}
		context.setValue("cardId", cardId);
	}
	

	/**
	 * 设置现金消费交易的名称对应的的现金消费或电子现金消费
	 */
	public void saveSaleTransactionName(TransactionContext context) {
		// Picks the offline and English transaction names by whether the chip transaction is
		// electronic cash. Used for the offline approval status in finalProcess.
		if (context.getPBOCTransaction().isECTransaction()) {
			context.setValue("offlineName", "电子现金消费");
			context.setValue("engName", "EC SALE");
		} else {
			context.setValue("offlineName", "消费");
			context.setValue("engName", "SALE");
		}
	}

	private void finalProcess(String onlineARC, int result, int resaon,
			UIController ui, TransactionContext context,
			NextStepInvoker nextStep) {
		// Builds the tag data for the card in this order: an 8A tag with the response code, an 89
		// tag with field 38, then the host's field 55. When a code is present, any 8A is first
		// removed from field 55 so that only one 8A reaches the card.
		this.saveCardId(context);
		ISO8583Packet resp = context.getResponsePacket();
		String authId = resp.getField(38);
		String tmp = resp.getField(55);
		// 组装送给卡片的55域数据
		StringBuilder buf = new StringBuilder();
		try {
			if (onlineARC != null) {
				// 需要8A,8A的值按照下边来规范
				if (tmp != null && !tmp.isEmpty()) {
					// 保证8A只有一条
					TLVDataList list = TLVDataList.fromBinary(tmp);
					if (list.contains("8A")) {
						list.remove("8A");
					}
					tmp = list.toString();
				}
				// The code's two characters are hex-encoded after the 8A02 prefix, so 00 becomes
				// 8A023030. Codes A1, A3 and A7 are sent as 05.
				buf.append("8A02"
						+ BytesUtil.bytes2HexString((Arrays.asList("A1", "A3", "A7").contains(onlineARC)
								? "05"
								: onlineARC).getBytes("GBK")));
			}
			if (authId != null) {
				// 需要8906
				buf.append("8906"
						+ BytesUtil.bytes2HexString(authId.getBytes("GBK")));
			}
		} catch (UnsupportedEncodingException e) {
			// ignore do nothing
		}
		// With a null onlineARC, field 55 is appended exactly as received, with no 8A removal.
		if (tmp != null) {
			buf.append(tmp);
		}
		StringBuilder result2 = new StringBuilder();
		// The card's text is written into result2, which status 1 shows as infoContent. The
		// returned status selects the branch below.
		int status = this.onlineDataProcess((byte) result, (byte) resaon, buf
				.toString(), result2);
		this.isECLoadType();// 用于识别圈存类交易
		// 上送脚本如果有则必须处理
		if (context.getPBOCTransaction().hasScriptResult()) {// 有脚本处理结果
			// When the card produced script results, the upload data is staged and synced in the
			// script manager. It takes request fields 3, 11, 22, 23, 41, 42 and 49, reply fields
			// 4, 13, 32, 37 and 38, the pan and the batch number. hasEMVScript reports this record
			// afterwards.
			EmvScriptManager.getInstance().setIcData(
					context.getPBOCTransaction().getUploadScriptTLV());
			EmvScriptManager.getInstance().setPan(context.getValue("pan"));
			EmvScriptManager.getInstance().setProcCode(context.getPacket().getField(3));
			EmvScriptManager.getInstance().setAmount(context.getResponsePacket().getField(4));
			EmvScriptManager.getInstance().setIm(context.getPacket().getField(22));
			EmvScriptManager.getInstance().setCardSn(context.getPacket().getField(23));
			EmvScriptManager.getInstance().setAcceptance(context.getResponsePacket().getField(32));
			EmvScriptManager.getInstance().setReferenceNo(context.getResponsePacket().getField(37));
			EmvScriptManager.getInstance().setAuthNo(context.getResponsePacket().getField(38));
			EmvScriptManager.getInstance().setTerminalId(context.getPacket().getField(41));
			EmvScriptManager.getInstance().setMerchantId(context.getPacket().getField(42));
			EmvScriptManager.getInstance().setCurrency(context.getPacket().getField(49));
			String field60 = context.getPacket().getField(60);
			// Field 60 must hold at least 13 characters. Positions 11 and 12 give the terminal
			// capability and IC condition values.
			EmvScriptManager.getInstance().setTerminalCap(field60.substring(11,12));
			EmvScriptManager.getInstance().setIcCondition(field60.substring(12,13));
			EmvScriptManager.getInstance().setBatch(context.getPersistenceValue("batchNo"));
			EmvScriptManager.getInstance().setTrace(context.getPacket().getField(11));
			EmvScriptManager.getInstance().setDate(context.getResponsePacket().getField(13));
			// 保存
			EmvScriptManager.getInstance().sync();
		}
		this.saveResultTLV("resultTLV");
		switch (status) {
		case 0:
			// Status 0 records ONLINE_TC, and electronic cash load types also record the balance.
			// Only a successful save clears the reversal and advances.
			context.setValue("icResult", "ONLINE_TC");
			if (this.isECLoadType()) {
				context.setValue("emv.ec_balance", context
						.getPBOCTransaction().getTransData("BALANCE"));// 记录电子现金余额
			}
			if (this.saveRecord()) {
				this.clearReversalData();// 交易成功，清除冲正
				nextStep.invoke();
			}
			break;
		case 1:
			// A host decline clears the reversal. A host 00 that the card refuses keeps it and,
			// except for query types, saves the card data for reversal. A null code leaves the
			// reversal data as it was.
			context.setValue("icResult", "ONLINE_AAC");
			if (onlineARC != null && !"00".equals(onlineARC)) {
				// 只要是拒绝,必定不用冲正
				this.clearReversalData();
			}
			if ("00".equals(onlineARC)) {
				if (this.isQueryType()) {
					context.setValue("infoTitle", "交易失败");
				} else {
					this.saveReversalTLV("IC卡数据");// 拒绝后需要冲正
					context.setValue("infoTitle", "交易失败，请联系发卡行");
				}
				context.setValue("infoContent", result2.toString());
				this.finishStep(ui, "dispEmvError");
			} else {
				if (onlineARC != null) {
					this.setLastError(this.getDescription(onlineARC));
				} else {
					this.setLastError("交易失败");// 仅做补充信息
				}
				this.finishStep(ui, "error");
			}
			break;
		case 143:
			// Status 143 ends with an aborted-transaction message.
			this.setLastError("交易中止");
			this.finishStep(ui, "error");
			break;
		case 64770:
			// Status 64770 saves the card data for reversal, then falls through to the
			// script-error message of 64769. Electronic cash load types prefix that message with
			// 圈存.
			this.saveReversalTLV("IC卡数据");// 脚本错误需要冲正
		case 64769:
			this.setLastError((this.isECLoadType() ? "圈存" : "") + "交易失败，脚本错误!");
			this.finishStep(ui, "error");
			break;
		case 64771:
			// 脱机交易
			this.saveSaleTransactionName(context);
			context.setValue("icResult", "ARQC_OFFLINE_TC");
			context.setValue("transStatus", "*");
			context.setValue("emv.ec_balance", context
					.getPBOCTransaction().getTransData("BALANCE"));// 记录电子现金余额
			if (this.saveOfflineRecord()) {
				this.clearReversalData();
				nextStep.invoke();
			}
			break;
		case 64772:
		case 64773:
			// Statuses 64772 and 64773 show the host's decline text when one exists, otherwise a
			// generic rejection.
			if (onlineARC != null && !"00".equals(onlineARC)) {
				this.setLastError(this.getDescription(onlineARC));
			} else {
				this.setLastError("交易拒绝");
			}
			this.finishStep(ui, "error");
			break;
		case 65282:
			// Status 65282 shows the stored result TLV through dispEmvError.
			context.setValue("infoContent", this
					.getResultTLV());
			this.finishStep(ui, "dispEmvError");
			break;
		default:
			// Any other status leaves the step unfinished.
			break;
		}
	}

	@Override
	protected void doLastReversal(UIController ui, Transaction transaction,
			DefaultTransactionContext reversalContext,
			NextStepInvoker nextStepInvoker) {
		// The superclass starts the reversal, then a reversing message is shown.
		super.doLastReversal(ui, transaction, reversalContext, nextStepInvoker);
		ui.showInfo("正在冲正");
	}

	@Override
	protected void handleReversalTransferResult(final UIController ui,
			final int result, String message, Transaction transaction,
			final TransactionContext context,
			final NextStepInvoker invokerListener) {

		boolean needNextReversal = true;
		// Field 39 is read before the result is inspected. Codes 12 and 25 end the reversal for
		// good: its data is cleared and the flow continues after a short message.
		String responseCode = context.getResponsePacket().getField(39);
		if ("12".equals(responseCode) || "25".equals(responseCode)) {
			// 12、25直接返回失败信息
			this.clearReversalData();// 清除数据
			ui.showInfo("冲正失败\n" + this.getDescription(responseCode));

			ui.waitKey(500, new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					invokerListener.invoke();// 继续下一步
					return true;
				}
			});
			return;
		}

		boolean isConnectedTimeout = false;
		// Results 7 and 5 set the next attempt's reason (A0 or 98) in both the stored data and the
		// current packet. Result 3 marks a connect timeout, and 1, 4, 8 and 11 retry unchanged.
		// Result 0 succeeds only with 00, retries on A0 and errors otherwise. Any other result
		// aborts.
		if (result == 7) {
			this.changeReversalReason(context, "A0", true);// 当前冲正交易，超时
		} else if (result == 0) {
			if ("00".equals(responseCode)) {
				needNextReversal = false;
			} else if ("A0".equals(responseCode)) {
				// 应答A0，下一次冲正按超时原因码处理
				this.changeReversalReason(context, "A0", true);
			} else {
				// 其它就是失败了
				this.setLastError("冲正失败\n应答码 " + responseCode);
				this.finishStep(ui, "error");// 终止，退出流程
				return;
			}
		} else if (result == 5) {
			this.changeReversalReason(context, "98", true);
		} else if (result == 3) {
			isConnectedTimeout = true;
			// 连接超时
		} else if (result != 1
				&& result != 4
				&& result != 3
				&& result != 8
				&& result != 11) {
			// 其余结果都算异常
			this.setLastError("冲正失败, " + message);
			this.finishStep(ui, "error");
			return;
		}
		// Another attempt is sent while reversals remain and none has succeeded, with fields 61
		// and 39 rebuilt first.
		if (needNextReversal && this.hasNextReversal()) {
			if (isConnectedTimeout) {
				ui.showInfo("连接超时，正在冲正[" + this.getReversalTimes()
						+ "]，请等待......");
			} else {
				ui.showInfo("正在冲正[" + this.countReversalTimes() + "]......");
			}
			this.modifyReversalPacket(context);// 修改61域及39域
			this.transfer(transaction, context, true, false, false);
		} else {
			// Success and exhausted attempts both clear the reversal data and continue the flow;
			// only the message differs.
			this.clearReversalData();// 清除数据
			ui.showInfo(needNextReversal ? "冲正失败" : "冲正成功");
			ui.waitKey(500, new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					invokerListener.invoke();// 继续下一步
					return true;
				}
			});
		}
	}

	@Override
	protected void handleScriptTransferResult(RetryHandler retryHandler,
			final UIController ui, final int result, final String message,
			Transaction transaction, final TransactionContext context,
			final NextStepInvoker invokerListener) {
		// Results 0 and 7 both count as delivered. Failures retry until retryHandler has none
		// left, and then the staged script is dropped anyway. Both end cases increase the trace
		// number before moving on.
		if (result != 0
				&& result != 7) {
			if (!retryHandler.hasNextRetry()) {
				// 提示客户交易失败
				ui.showInfo("脚本上送失败");
				BeepSound.getInstance().beep();// 提示音
				ui.waitKey(500, new TransactionController.KeyHandler() {
					@Override
					public boolean input(int keyid) {
						EmvScriptManager.getInstance().clear();
						// 流水号虽不能重复使用，但还是要增加
						context.increaseTraceNo();
						invokerListener.invoke();
						return true;
					}
				});
			} else {
				// The attempt shown is the current count plus 1.
				ui.showInfo("正在上送脚本通知[" + (retryHandler.getCurrentTimes() + 1)
						+ "]......");
				retryHandler.retry();
			}
		} else {
			// 成功,清除脚本且把流水号加一
			EmvScriptManager.getInstance().clear();
			context.increaseTraceNo();
			invokerListener.invoke();
		}
	}

	@Override
	protected String getDescription(String responseCode) {
		// Falls back to the code plus a transaction-failed text when the superclass has none. For
		// example, code 51 without a description gives 51 交易失败.
		String desc = super.getDescription(responseCode);
		if (desc == null) {
			desc = responseCode + " 交易失败";
		}
		return desc;
	}

	protected void finishStep(UIController controller, String command) {
		controller.finishStep(command);
	}

	@Override
	protected boolean hasEMVScript(FinanceApplication app) {
		// Reports the record staged by finalProcess in the singleton and ignores app.
		return EmvScriptManager.getInstance().hasRecord();
	}

	@Override
	protected void onRecordSaveFail(String saveType, TransactionContext context) {
		// Sets reversal reason 96 and ends with error. A save type other than null or offline
		// keeps whatever last error was already set.
		this.changeReversalReason(context, "96", false);
		if (null == saveType) {
			this.setLastError("记录保存失败，请检查");
		}else if ("offline".equals(saveType)) {
			this.setLastError("脱机交易记录保存失败，请检查");
		}
		this.getUI().finishStep("error");
	}

	@Override
	protected void onBeforePacketTransfer(TransactionContext reversalContext) {
		// Only the automatic reversal context gets fields 61 and 39 rebuilt before the superclass
		// sends it. A context without a name attribute throws NullPointerException here.
		if (reversalContext.getAttribute("name").equals("自动冲正")) {
			this.modifyReversalPacket(reversalContext);
		}
		super.onBeforePacketTransfer(reversalContext);
	}

	protected void changeReversalReason(TransactionContext context,
			String reseaonCode,
			boolean forCurrent/* 是否同时修改当前报文的39域,否则只修改冲正的数据 */
	) {
		// Does nothing unless reversal is enabled for this transaction. The stored reason is
		// synced only when it changes. forCurrent also writes the reason into field 39 of the
		// packet about to be sent, so a retried reversal carries the new reason.
		if (this.isReversalEnabledInThisTransaction()) {
			if (!reseaonCode
					.equals(context.getReversalData("冲正原因码"))) {
				context.setReversalData("冲正原因码", reseaonCode);
				context.syncReversalData();
			}
			if (forCurrent) {
				context.getPacket().setField(39, reseaonCode);
			}
		}
	}

	private void modifyReversalPacket(TransactionContext reversalContext) {
		// 61域：60域中的批次号+流水号，非消费撤销类再加应答交易日期
		String tmp = reversalContext.getPacket().getField(60).substring(2, 8)
				+ reversalContext.getPacket().getField(11);
		// Field 61 starts with six characters of field 60 (indexes 2 to 7) plus trace field 11.
		// For example, 22000123 and 000045 give 000123000045. Except for voids of sales and
		// electronic cash top-up voids, the reply date follows: response field 13, else the saved
		// reply date, else 0000.
		String originTransName = reversalContext
				.getReversalData("原交易名");
		boolean isSale = (originTransName.matches("^(.*消费撤销)$") 
				|| originTransName.equals("电子现金充值撤销"));
		if (!isSale) {
			if (reversalContext.getResponsePacket().getField(13) != null) {
				tmp += reversalContext.getResponsePacket().getField(13);
			} else {
				String replyDate = reversalContext
						.getReversalData("应答交易日期");
				if (replyDate != null) {
					tmp += replyDate;
				} else {
					tmp += "0000";
				}
			}
		}
		// Field 61 is written only when the original name ends in a void or a pre-authorization
		// completion request.
		if (reversalContext.getReversalData("原交易名")
				.matches("^(.*撤销|.*预授权完成（请求）)$")) {
			reversalContext.getPacket().setField(61, tmp);
		}
		// If the context has no field 39, the packet gets the default reason 06.
		if (reversalContext.getField("39") == null) {
			reversalContext.getPacket().setField(39, "06");
		}
	}

	private void saveReplyDateForReversal(TransactionContext context,
			boolean sync) {
		// Keeps the reply date from field 13 so modifyReversalPacket can still build field 61
		// later. The handlers pass false and then call changeReversalReason, which syncs reversal
		// data when the reason changes.
		String replyDate = context.getResponseField("13");
		if (replyDate != null) {
			context.setReversalData("应答交易日期", replyDate);
			if (sync) {
				context.syncPersistenceValues();
			}
		}
	}
}
