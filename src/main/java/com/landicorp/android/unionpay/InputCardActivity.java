/*
 * Reads a payment card for one transaction step and writes the card data into the transaction
 * context. The card can be swiped, inserted, tapped or typed in by hand. Swiped tracks are parsed
 * here: the service code and PAN length are checked, the tracks may be encrypted through the
 * pinpad, and they are held until the user confirms. Chip and contactless cards are handed to a
 * PBOC transaction object, whose handler callbacks (application choice, PIN entry, certificate and
 * card-info confirmation, action analysis, final result) open local activities or dialogs and end
 * by calling finish with a result string. onFinish turns that string into context values whose
 * keys may carry an output prefix. Fields such as pan, track2, cardSn and icConditionCode are
 * shared by the read callbacks and onFinish, so each must be filled before finish is called.
 */
package com.landicorp.android.unionpay;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.AmountInputHandler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.ApplicationSelectionHandler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.CardInfoConfirmHandler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.CertInfoConfirmHandler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.DialogInterface;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.PBOCTransactionHandler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction.PinConfirmHandler;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.StringUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.base.SearchCardActivity;
import com.landicorp.android.unionpay.card.UPCardReader;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class InputCardActivity extends SearchCardActivity implements PBOCTransactionHandler {

	/**
	 * Request ids for the local activities started below; onLocalActivityResult handles amount and
	 * certificate results itself and passes every other id to the superclass.
	 */
	private static final int REQUEST_INPUT_AMOUNT = 1;
	private static final int REQUEST_CARD_HOLDER_CONFIRM = 2;
	private static final int REQUEST_ONLINE_PIN = 3;
	/**
	 * Each offline PIN request adds a running counter to this base, so the first uses id 4, the
	 * next 5, and so on.
	 */
	private static final int REQUEST_OFFLINE_PIN = 4;
	/**
	 * 请选择应用
	 */
	private static final int DIALOG_CHOOSE_APP = 0;
	/**
	 * Used instead of DIALOG_CHOOSE_APP when appNameList was already filled by an earlier
	 * selection round; onCreateDialog then shows the "choose again" title.
	 */
	private static final int DIALOG_CHOOSE_APP_AGAIN = 1;
	private static final int DIALOG_CUSTOM = 2;
	/**
	 * 证件信息显示
	 */
	private static final int DIALOG_CERTINFO = 3;

	/**
	 * Chosen once when the class loads: 19 on port devices, 28 otherwise.
	 */
	private static final int TEXTSIZE_CARDNO = TerminalInfo.getInstance()
			.isPortDevice() ? 19 : 28;

	private PBOCTransaction pboc;
	private String[] appNameList;

	private String title;
	private String qPBOCType;
	private String cardType;
	/**
	 * Read in onCreate with a default of true; when false, onFallback quits instead of asking for
	 * a swipe.
	 */
	private boolean supportFallback;
	private boolean supportMixCard;
	private boolean supportMobile;
	/**
	 * Stays "0" for normal reads and becomes "2" once a chip read falls back to the magnetic
	 * stripe.
	 */
	private String icConditionCode = "0";

	private String track2;
	private String track3;
	private String serviceCode;
	private String pan;
	private String cardSn;
	private String expiredDate;
	/**
	 * When non-null after onCreate reads the parameters, every output key below gets this value
	 * and a dot in front of it.
	 */
	private String output = null;
	private String outputPan = "pan";
	private String outputTrack2 = "track2";
	private String outputTrack3 = "track3";
	private String outputExpiredDate = "expiredDate";
	private String outputInputMethod = "im_pan";
	private String outputICCondition = "icCondition";
	private String outputCardSn = "cardSn";
	private String outputECBalance = "emv.ec_balance";
	private String outputServiceCode = "serviceCode";
	private String outputCardType = "cardType";
	private String outputCardId = "cardId";

	private InputView inputView;
	private EditText cardNoEdit;
	private TextView amountTv;
	private TextView hintTv;
	private String hint2;
	private Button confirmButton;
	private Button cancelButton;
	private View inputCardView;

	/**
	 * Set after a phone-chip read so that encryptTrack returns tracks unchanged.
	 */
	private boolean forceNoEncrypt;
	private AmountInputHandler amountInputHandler;
	private ApplicationSelectionHandler selectionHandler;
	private CertInfoConfirmHandler certInfoConfirmhandler;

	/**
	 * Once true, checkIsICCard returns false, so a chip service code no longer sends the user back
	 * to insert the card.
	 */
	private boolean isFallback;
	/**
	 * Invoked directly by the ENTER key in dispatchKeyEvent, so it must always match whatever
	 * action the confirm button currently performs.
	 */
	private OnClickListener lastConfirmListener;
	private int offlinePinRequestTimes;

	private String cancelAmount;
	/**
	 * Pending restart of the card search; onPause removes it so a paused screen does not start
	 * searching again.
	 */
	private Runnable delaySearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_card);
		inputCardView = getContentView();

		// Must run before the parameter reads below, because supportFallback, title, output and
		// hint2 are used right after it.
		grantParametersFromContext(InputCardActivity.class);

		supportFallback = getParameterFromContext("supportFallback", true);
		qPBOCType = getTransactionContext().getAttribute("qPBOC");
		// A title already present is kept; otherwise the transaction's "name" attribute is used.
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		// Mixed-card support is on only when the attribute is exactly "true", while mobile support
		// is on unless the attribute is exactly "false", so a missing attribute gives false and
		// true respectively.
		supportMixCard = (null != getTransactionContext().getAttribute(
				"supportMixCard") && "true".equals(getTransactionContext()
				.getAttribute("supportMixCard"))) ? true : false;
		supportMobile = (null != getTransactionContext().getAttribute(
				"supportMobile") && "false".equals(getTransactionContext()
				.getAttribute("supportMobile"))) ? false : true;

		TextView tv = (TextView) findViewById(R.id.text_title);
		tv.setText(title);

		// For example, output "card" turns "pan" into "card.pan" and "emv.ec_balance" into
		// "card.emv.ec_balance".
		if (output != null) {
			outputPan = output + "." + outputPan;
			outputTrack2 = output + "." + outputTrack2;
			outputTrack3 = output + "." + outputTrack3;
			outputICCondition = output + "." + outputICCondition;
			outputCardSn = output + "." + outputCardSn;
			outputExpiredDate = output + "." + outputExpiredDate;
			outputInputMethod = output + "." + outputInputMethod;
			outputECBalance = output + "." + outputECBalance;
			outputServiceCode = output + "." + outputServiceCode;
			outputCardType = output + "." + outputCardType;
			outputCardId = output + "." + outputCardId;
		}

		inputView = (InputView) findViewById(R.id.input_view);
		inputView.setIMEnabled(false);
		cardNoEdit = inputView.getInputEt();
		cardNoEdit.setTextSize(TEXTSIZE_CARDNO);
		cardNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		// When both an amount and hint2 are present, the hint2 text wins because it is written
		// last into the same view.
		amountTv = (TextView) findViewById(R.id.text_hint0);
		String amt = getTransactionContext().getValue("amount");
		if (amt != null) {
			amountTv.setVisibility(View.VISIBLE);
			amountTv.setText("金额：" + FieldTypeUtil.getDigitAmount(amt) + "元");
		}

		if (hint2 != null) {
			amountTv.setVisibility(View.VISIBLE);
			amountTv.setText(hint2);
		}

		hintTv = (TextView) findViewById(R.id.text_hint1);

		confirmButton = (Button) findViewById(R.id.button_ok);
		// Stays disabled until a card is read or a key is typed; showPan, onMagCardStriped and
		// onHandInput enable it.
		confirmButton.setEnabled(false);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The screen is left only when abortPBOC agrees to stop the running chip
				// transaction.
				if (abortPBOC()) {
					quit();
				}
			}
		});

		setPBOCTransaction(getTransactionContext().getPBOCTransaction());
	}

	/**
	 * With mixed-card support the answer depends only on whether cardType contains the contactless
	 * marker; otherwise any non-null qPBOC attribute forces true before the superclass is asked.
	 */
	@Override
	protected boolean isQPBOCTransaction() {
		if (supportMixCard) {
			return cardType.contains("非接") ? true : false;
		} else {
			if (qPBOCType != null) {
				return true;
			} else {
				return super.isQPBOCTransaction();
			}
		}
	}

	protected void setPBOCTransaction(PBOCTransaction p) {
		pboc = p;
	}

	private boolean isUPCardTransaciton() {
		return "手机芯片".equals(cardType);
	}

	private boolean isQueryECBalance() {
		return "电子现金余额查询".equals(getTransactionName());
	}

	protected void hideCardEdit() {
		inputView.setVisibility(View.GONE);
		confirmButton.setVisibility(View.GONE);
	}

	protected String getTransactionTitle() {
		return title;
	}

	protected void saveLastConfirmListener(OnClickListener l) {
		lastConfirmListener = l;
	}

	/**
	 * When the card was already detected on an earlier screen, the matching read callback is
	 * replayed instead of searching: swiped tracks come from the "track2Readed" and "track3Readed"
	 * context values, and a contact card is powered up with code 0 and no ATR. A literal pattern
	 * in matches behaves like a whole-string equals here.
	 */
	@Override
	protected void onFirstResume() {
		super.onResume();

		if (isNoNeedSearch()) {
			if (getCardSearched().equals("磁卡")) {
				String track2 = getTransactionContext().getValue("track2Readed");
				String track3 = getTransactionContext().getValue("track3Readed");
				onMagCardStriped(track2, track3);
			} else if (getCardSearched().matches("接触")) {
				onInsertCardPowerup(0, null);
			} else if (getCardSearched().matches("非接")) {
				onRfCardActivate();
			} else if (getCardSearched().equals("FALLBACK")) {
				onFallback(true);
			}
		} else {
			// Otherwise the card-number field is hidden in flows where hand entry cannot apply.
			// qPBOC and balance-query flows hide it only when cardType offers a single interface
			// (no "|"). Full chip flows hide it when the category is not 3, the transaction is not
			// that cancellation, the flow is not simple and no amount is in context.
			if (pboc != null) {
				if (pboc.isUseQPBOC()
						|| isQueryECBalance()) {
					if (!cardType.contains("|")) {
						hideCardEdit();
					}
				} else if (pboc.getTransCategory() != 3
						&& !"电子现金现金充值撤销".equals(getTransactionName())
						&& !pboc.isSimpleProcess()
						&& getTransactionContext().getValue("amount") == null) {
					hintTv.setGravity(Gravity.CENTER);
					hideCardEdit();
				}
			} else if (isUPCardTransaciton()) {
				hintTv.setGravity(Gravity.CENTER);
				hideCardEdit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (delaySearch != null) {
			removeUiCallbacks(delaySearch);
		}
	}

	/**
	 * A service code starting with 2 or 6 marks a chip card; this is ignored after fallback.
	 */
	private boolean checkIsICCard(String serviceCode) {
		return (!isFallback && (serviceCode.charAt(0) == '2' || serviceCode
				.charAt(0) == '6'));
	}

	/**
	 * On the final check the length must be 13 to 19. While typing, it returns true only below 19
	 * characters, so at 18 digits a new digit is accepted and at 19 onHandInput swallows it.
	 */
	private boolean checkPan(boolean isFinal) {
		String cardNo = getPanFromEdit();
		return ((!isFinal || cardNo.length() >= 13)
				&& (!isFinal || cardNo.length() <= 19) && (isFinal || cardNo
					.length() < 19));
	}

	private boolean checkPan(String cardNo) {
		return (cardNo.length() >= 13 && cardNo.length() <= 19);
	}

	private String getPanFromEdit() {
		return cardNoEdit.getText().toString().trim();
	}

	/**
	 * Returns the track unchanged when encryption is forced off or the "encryptTrack" persistence
	 * value is not "true". Otherwise 8 bytes are cut from the hex track, encrypted by the pinpad
	 * and spliced back as 16 hex characters in the same place. If the pinpad does not open or
	 * returns null, the result is null.
	 */
	private String encryptTrack(String track) {
		String s = null;
		if (forceNoEncrypt) {
			s = track;
		} else if (getTransactionContext().getPersistenceValue("encryptTrack")
				.equals("true")) {
			Pinpad pinpad = getTransactionContext().getPinpad();
			if (pinpad.open()) {
				byte[] data = BytesUtil.hexString2Bytes(track);
				// Tracks of up to 8 bytes go into an 8-byte block pre-filled with 0xff; longer
				// tracks use the 8 bytes that end one byte before the last.
				if (data.length<=8) {					
					byte[] newData = new byte[8];
					Arrays.fill(newData, (byte) 0xff);
					for (int i = 0; i < data.length; i++) {
						newData[i] |= data[i];
					}
					System.arraycopy(data, 0, newData, 0, data.length - 1);
					data = newData;
				}else {
					data = BytesUtil.subBytes(data, data.length - 9, 8);
				}
				data = pinpad.encryptMagTrack(0, 116, data);
				if (data != null) {
					int trackLen = track.length();
					// An odd-length track gets a "0" so the 18-character offset falls on a byte
					// boundary; the tail is still cut at the original length, so the pad is
					// dropped again.
					if ((trackLen & 1) == 1) {
						track = track + "0";
					}
					// Example: a 38-character track is 19 bytes, so bytes 10 to 17 are encrypted.
					// The first 20 characters stay clear, the next 16 are ciphertext and the last
					// 2 stay clear.
					if (track.length() >= 18) {
						String encTrk = track.substring(0, track.length() - 18)
								+ BytesUtil.bytes2HexString(data);
						s = encTrk
								+ track.substring(encTrk.length(), trackLen);
					} else {
						String encTrk = BytesUtil.bytes2HexString(data)
								.substring(0, track.length() - 2);
						s = encTrk
								+ track.substring(encTrk.length(), trackLen);
					}
				}
			}
		} else {
			s = track;
		}
		return s;
	}

	@Override
	protected String onFinish(String result) {
		// The card type is stored globally only once the PBOC transaction has been started.
		if (pboc != null && pboc.isStartBefore()) {
			getTransactionContext().setGlobalValue("pboc.cardType",
					pboc.getCardType() + "");
		}

		if (result.equals("success")) {
			String im = getTransactionContext().getValue(outputInputMethod);
			// Input method "02" means the card was swiped, so the stored tracks and the PAN taken
			// from track 2 are written; any other method writes the trimmed text of the
			// card-number field.
			if ("02".equals(im)) {
				if (track2 != null) {
					setContextValue(outputTrack2, track2);
				}

				if (track3 != null) {
					setContextValue(outputTrack3, track3);
				}

				setContextValue(outputPan, pan);
			} else {
				setContextValue(outputPan, cardNoEdit.getText().toString()
						.trim());
			}
			setContextValue(outputICCondition, icConditionCode);
		} else if (result.equals("ARQC") || result.equals("TC")
				|| result.equals("AAC")) {
			if (result.equals("ARQC")) {
				if (!pboc.isUseQPBOC() || !pboc.isSimpleProcess()) {
					String reversalTLV = pboc.getReversalTLV();
					TLVDataList tlv = TLVDataList.fromBinary(reversalTLV);
					setContextValue(
							"reversal_f55",
							tlv.getTLVs(new String[] { "95", "9F1E", "9F10" })
									.toString());
				}
			}
			savePBOCDataToContext();
		} else if (result.equals("ic_success")) {
			savePBOCDataToContext();
			result = "success";
		} else if (result.equals("upcard_success")) {
			icConditionCode = "0";
			setContextValue(outputInputMethod, "96");
			setContextValue(outputPan, pan);
			setContextValue(outputExpiredDate, expiredDate);
			setContextValue(outputTrack2, track2);
			setContextValue(outputTrack3, track3);
			setContextValue(outputICCondition, icConditionCode);
			result = "success";
		}
		return result;
	}

	/**
	 * A two-character card sequence number is padded to three, for example "01" becomes "001".
	 * Track 2 from the kernel has '=' replaced by 'D' before encryptTrack runs.
	 */
	private void savePBOCDataToContext() {
		icConditionCode = "0";
		saveInputMethodForICCard();
		if (pan != null) {
			setContextValue(outputPan, pan);
			setContextValue(outputExpiredDate, expiredDate);
			setContextValue(outputCardSn, cardSn.length() == 2 ? ("0" + cardSn) : cardSn);
			setContextValue(outputTrack2, encryptTrack(pboc.getTransData("TRACK2").replace('=', 'D')));
			setContextValue(outputICCondition, icConditionCode);
		}
		saveCardTypeAndId();
		saveECBalance();
	}

	/**
	 * The balance is always written as exactly 12 digits: "1500" becomes "000000001500", and a
	 * longer value keeps only its last 12 digits.
	 */
	private void saveECBalance() {
		String balance = pboc.getTransData("BALANCE");
		if (balance != null) {
			setContextValue(outputECBalance, ("000000000000" + balance)
					.substring(balance.length()));
		}
	}

	/**
	 * Card org "000" or "CUP" gives card type "1" and any other org gives "2"; the org is also
	 * stored as the card id. A null org writes neither value.
	 */
	private void saveCardTypeAndId() {
		String org = pboc.getCardOrg();
		if (org != null) {
			if ("000".equals(org) || "CUP".equals(org)) {
				setContextValue(outputCardType, "1");
			} else {
				setContextValue(outputCardType, "2");
			}
			setContextValue(outputCardId, org);
		}
	}

	/**
	 * In the qPBOC flow the PAN is read from the kernel here; otherwise the pan already set by
	 * confirmCardInfo or a swipe is passed to the PIN screen, which reports to the given handler.
	 */
	public void cardHolderValidateOnlinePin(PinConfirmHandler handler) {
		if (isActive()) {
			cancelButton.setEnabled(true);
			if (pboc != null && pboc.isUseQPBOC()) {
				BeepSound.getInstance().beep();
				pan = pboc.getTransData("PAN");
			}
			Bundle data = new Bundle();
			data.putString("pan", pan);
			data.putString("forEmvProcess", "true");
			data.putString("hint", "请输入联机密码");
			InputPinActivity activity = startLocalActivityForResult(
					InputPinActivity.class, REQUEST_ONLINE_PIN, null, data);
			activity.setPinConfirmHandler(handler);
		}
	}

	/**
	 * The kernel's retry count is shown in the hint, and the handler receives the entered PIN
	 * block from the PIN screen.
	 */
	public void cardHolderValidateOfflinePin(int retryTimes, PinConfirmHandler handler) {
		if (isActive()) {
			cancelButton.setEnabled(true);
			Bundle data = new Bundle();
			data.putString("offline", "true");
			data.putString("forEmvProcess", "true");
			data.putString("hint", "请输入脱机密码(重输次数:" + retryTimes + ")");
			InputPinActivity activity = startLocalActivityForResult(
					InputPinActivity.class, REQUEST_OFFLINE_PIN
							+ offlinePinRequestTimes++, null, data);
			activity.setPinConfirmHandler(handler);
		}
	}

	/**
	 * Maps the kernel's return code to an outcome. Some codes finish with a chip result
	 * (ic_success, ARQC, AAC, TC), which onFinish stores. Some retry or switch interface, and the
	 * rest set an "error" message and finish with "error". Failure paths light the contactless LED
	 * for failure first.
	 */
	public void onPBOCTransactionFinish(int ret, String msg) {
		switch (ret) {
		case 0:
			finish("ic_success");
			break;
		case 143:
			turnOnRFCardLedForFail();
			setContextValue("error", "卡片移位\n交易中止");
			finish("error");
			break;
		case 162:
		case 167:
			onRfCardError(false, ret);
			break;
		case 64257:
			BeepSound.getInstance().beep();
			saveQPBOCDATA("ONLINE_TC");
			finish("ARQC");
			break;
		case 64258:
			turnOnRFCardLedForFail();
			saveQPBOCDATA("AAC");
			setContextValue("acResult", "AAC");
			finish("AAC");
			break;
		case 64259:
			turnOnRFCardLedForFail();
			saveQPBOCDATA(null);
			saveECBalance();
			setContextValue("waitCardOut", "true");
			setContextValue(
					"error",
					"现有余额:"
							+ FieldTypeUtil.getDigitAmount(getTransactionContext().getValue(outputECBalance))
							+ "\n交易拒绝\n请取卡");
			finish("error");
			break;
		case 64260:
			turnOnRFCardLedForSuccess();
			saveQPBOCDATA("TC");
			setContextValue("acResult", "TC");
			finish("TC");
			break;
		// The failure LED is lit for one second and then turned off, and the search restarts
		// restricted to the contact interface.
		case 64261:
			turnOnRFCardLedForFail(1000);
			runOnUiDelayed(new Runnable() {
				public void run() {
					turnOffRfCardLedAll();
				}
			}, 1000L);
			changeCardType("接触", true);
			startSearch();
			break;
		case 64262: // 无应用可选
			turnOffRfCardLedAll();
			if (supportMixCard && supportMobile) {
				// 这里仅开展UP手机支付
				onRfPhoneCardActivate(getRFCpuDriver());
			} else {
				ToastUtil.toast("无应用列表");
				BeepSound.getInstance().doubleBeep();
				quit();
			}
			break;
		case 65294:
			turnOnRFCardLedForFail();
			setContextValue("error", "该卡已列入黑名单\n交易拒绝");
			finish("error");
			break;
		case 65296:
			turnOnRFCardLedForFail();
			setContextValue("error", "多卡冲突");
			finish("error");
			break;
		case 65281:
			onPBOCFallback(msg);
			break;
		case 65293:
			turnOnRFCardLedForFail();
			setContextValue("error", "请使用其它界面");
			finish("error");
			break;
		case 65282:
			turnOnRFCardLedForFail();
			setContextValue("error", "交易中止");
			finish("error");
			break;
		case 65284:
		case 65295:
			turnOnRFCardLedForFail();
			setContextValue("error", msg + "\n交易中止");
			finish("error");
			break;
		// Category 1 with "ecSupport" not set to "true" replaces the message before the shared
		// rejection handling below.
		case 65286:
			if (pboc.getTransCategory() == 1
					&& !"true".equals(getTransactionContext().getPersistenceValue("ecSupport"))) {
				msg = "该卡为纯电子现金卡\n本机被设为不支持\n电子现金交易";
			}
			// falls through to the generic rejection handling
		default:
			if (pboc.isUseQPBOC()) {
				turnOnRFCardLedForFail();
			}

			if (msg != null) {
				setContextValue("error", msg + "\n交易拒绝");
			} else {
				// Without a message the code is shown as hex with at least two digits, for example
				// 26 gives "[1a]".
				setContextValue("error", String.format("交易拒绝\n错误码[%02x]", ret));
			}
			finish("error");
			break;
		}
	}

	/**
	 * Reads PAN, expiry and sequence number from the kernel before storing them. Outside the
	 * simple qPBOC flow, "icTLV" prefers "ARQC_DATA" and falls back to the ARQC TLV.
	 */
	private void saveQPBOCDATA(String icResult) {
		pan = pboc.getTransData("PAN");
		expiredDate = pboc.getTransData("EXPIRED_DATE");
		cardSn = pboc.getTransData("CARD_SN");
		if (pan != null) {
			setContextValue(outputPan, pan);
			setContextValue(outputExpiredDate, expiredDate);
			setContextValue(outputCardSn, cardSn.length() == 2 ? ("0" + cardSn) : cardSn);
		}
		setContextValue(outputICCondition, icConditionCode);
		if (!pboc.isUseQPBOC() || !pboc.isSimpleProcess()) {
			String arqcTlv = pboc.getTransData("ARQC_DATA");
			if(arqcTlv == null){
				arqcTlv = pboc.getARQCTLV();
			}
			setContextValue("icTLV", arqcTlv);
			// For an online result, "resultTLV" appends tag AC carrying the 9F26 value,
			// zero-filled 9B (2 bytes) and 9F34 (3 bytes), the application label as 50 and the APN
			// as FF21.
			if ("ONLINE_TC".equals(icResult)) {
				String resultTlv = arqcTlv + TLVData.fromData("AC",TLVDataList.fromBinary(arqcTlv).getTLV("9F26").getBytesValue())
						+TLVData.fromData("9B", new byte[2])
						+ TLVData.fromData("9F34", new byte[3])
						+ TLVData.fromData("50", BytesUtil.hexString2Bytes(pboc.getTransData("APP_LABEL")))
						+ TLVData.fromData("FF21", BytesUtil.hexString2Bytes(pboc.getTransData("APN")));
				setContextValue("resultTLV", resultTlv);
			} else {
				setContextValue("resultTLV", arqcTlv);
			}
			// A null result leaves "icResult" untouched; the declined case in
			// onPBOCTransactionFinish passes null.
			if (icResult != null) {
				setContextValue("icResult", icResult);
			}
		}
		saveInputMethodForICCard();
	}

	/**
	 * A contactless qPBOC failure ends the screen. A contact failure switches to swipe: the
	 * condition code becomes "2", the typed number is cleared and the search restarts.
	 */
	protected void onPBOCFallback(String msg) {
		if (isActive()) {
			if (pboc.isUseQPBOC()) {
				showCardErrorMessage("读IC卡错!");
				quit();
			} else {
				cancelButton.setEnabled(true);
				isFallback = true;
				icConditionCode = "2";
				if (msg != null) {
					ToastUtil.toast(msg, 0, 0, 320);
				} else {
					ToastUtil.toast("读IC卡失败，请刷磁条卡!", 0, 0, 320);
				}
				changeCardType("磁卡", true);
				cardNoEdit.setText("");
				startSearch();
			}
		}
	}

	/**
	 * The first call shows DIALOG_CHOOSE_APP and later calls show the "again" dialog, because
	 * appNameList is only null before the first round. Each name is the GBK-decoded APN when it is
	 * non-empty, starts with a non-zero byte and the code-table flag is 1; otherwise it is the GBK
	 * label, and otherwise the AID in hex. If GBK decoding is not supported, that entry stays
	 * null.
	 */
	public void onSelectApplication(List<CandidateAppInfo> appInfo,
			ApplicationSelectionHandler handler) {
		if (isActive()) {
			cancelButton.setEnabled(true);
			selectionHandler = handler;
			int dialogId = appNameList == null ? DIALOG_CHOOSE_APP
					: DIALOG_CHOOSE_APP_AGAIN;
			appNameList = new String[appInfo.size()];
			for (int i = 0; i < appInfo.size(); i++) {

				CandidateAppInfo info = appInfo.get(i);
				try {
					if (info.getAPN().length > 0 && info.getAPN()[0] != 0
							&& info.getIssCTIndexFlag() == 1) {
						appNameList[i] = new String(info.getAPN(), "GBK");
					} else if (info.getAppLabel().length > 0
							&& info.getAppLabel()[0] != 0) {
						appNameList[i] = new String(info.getAppLabel(), "GBK");
					} else {
						appNameList[i] = BytesUtil.bytes2HexString(info
								.getAID());
					}
				} catch (UnsupportedEncodingException e) {

				}
			}
			showDialog(dialogId);
		}
	}

	public void showDialog(String title, String msg, String[] buttons,
			int defaultButton, int timeout, DialogInterface dialog) {

	}

	/**
	 * The handler is kept so that onLocalActivityResult can let the kernel continue once the
	 * amount screen succeeds.
	 */
	public void requireAmount(AmountInputHandler handler) {
		amountInputHandler = handler;
		startLocalActivityForResult(InputAmountActivity.class,
				REQUEST_INPUT_AMOUNT, null, null);
	}

	/**
	 * The handler is kept for onLocalActivityResult, which maps "OK", "CANCEL" and "ERR" to
	 * confirm, cancel and notmatch.
	 */
	public void confirmCertInfo(String infoName, String info,
			CertInfoConfirmHandler handler) {
		if (isActive()) {
			certInfoConfirmhandler = handler;
			cancelButton.setEnabled(true);
			Bundle data = new Bundle();
			data.putString("infoName", infoName);
			data.putString("info", info);
			startLocalActivityForResult(CardHolderInfoActivity.class,
					REQUEST_CARD_HOLDER_CONFIRM, null, data);
		}
	}

	/**
	 * Stores the kernel's card data for onFinish, shows the PAN and binds confirm; the same
	 * listener goes into lastConfirmListener so ENTER behaves like the button.
	 */
	public void confirmCardInfo(String pan, String cardSn, String expiredDate,
			CardInfoConfirmHandler infoHandler) {
		if (isActive()) {
			this.pan = pan;
			this.cardSn = cardSn;
			this.expiredDate = expiredDate;
			showPan(pan);
			confirmButton
					.setOnClickListener(lastConfirmListener = new MyOnClickListener(
							infoHandler, pan));
		}
	}

	/**
	 * For the two electronic-cash load transactions, confirming first asks for an online PIN: the
	 * card's own PAN for the designated-account load, and "cardout.pan" for the other. The card
	 * info is confirmed to the kernel only after the PIN is entered; cancelling quits only while
	 * the cancel button is enabled.
	 */
	class MyOnClickListener implements OnClickListener {
		private CardInfoConfirmHandler infoHandler;
		private String pan;

		public MyOnClickListener(CardInfoConfirmHandler h, String pan) {
			infoHandler = h;
			this.pan = pan;
		}

		@Override
		public void onClick(View view) {
			confirmButton.setEnabled(false);
			if (!getTransactionName().equals("电子现金非指定账户圈存")
					&& !getTransactionName().equals("电子现金指定账户圈存")) {
				view.setEnabled(false);
				cancelButton.setEnabled(false);
				infoHandler.confirm();
			} else {
				Bundle data = new Bundle();
				data.putString(
						"pan",
						getTransactionName().equals("电子现金指定账户圈存") ? pan
								: getTransactionContext().getValue(
										"cardout.pan"));
				data.putString("forEmvProcess", "true");
				data.putString("nonePinConfirm", "true");
				data.putString(
						"hint",
						getTransactionName().equals("电子现金指定账户圈存") ? "请输入联机密码"
								: "请输入转出卡联机密码");
				InputPinActivity inputOnlinePin = startLocalActivityForResult(
						InputPinActivity.class, REQUEST_ONLINE_PIN, null, data);
				inputOnlinePin.setPinConfirmHandler(new PinConfirmHandler() {

					@Override
					public void confirm(byte[] pindata) {
						cancelButton.setEnabled(false);
						infoHandler.confirm();
					}

					@Override
					public void cancel() {
						if (cancelButton.isEnabled()) {
							quit();
						}
					}
				});
			}
		}
	}

	/**
	 * After a successful amount entry the card view is restored as the previous content before the
	 * kernel continues; any other amount result ends the screen with that result.
	 */
	@Override
	protected void onLocalActivityResult(int requestId, String result,
			Bundle responseExtras) {
		if (REQUEST_INPUT_AMOUNT == requestId) {
			boolean isSuccess = (result.equals("success"));
			if (isSuccess) {
				setPrevContentView(inputCardView,
						null);
				amountInputHandler.finish();
			} else {
				finish(result);
			}
		}else if (REQUEST_CARD_HOLDER_CONFIRM == requestId && certInfoConfirmhandler != null) {
			if(result.equals("OK")){
				certInfoConfirmhandler.confirm();
			}else if (result.equals("CANCEL")) {
				certInfoConfirmhandler.cancel();
			}else if (result.equals("ERR")) {
				certInfoConfirmhandler.notmatch();
			}
		}else {
			super.onLocalActivityResult(requestId, result, responseExtras);
		}
	}

	/**
	 * "icTLV" is updated only when field 55 is given, and "isInEmvProcess" is always set. Results
	 * 0, 1 and 2 finish as TC, AAC and ARQC; any other value does not finish.
	 */
	@Override
	public void onActionAnalysisResult(int acResult, String field55) {
		if (field55 != null) {
			setContextValue("icTLV", field55);
		}
		setContextValue("isInEmvProcess", "true");
		if (acResult == 1) {
			setContextValue("acResult", "AAC");
			finish("AAC");
		} else if (acResult == 0) {
			setContextValue("acResult", "TC");
			finish("TC");
		} else if (acResult == 2) {
			setContextValue("acResult", "ARQC");
			finish("ARQC");
		}
	}

	@Override
	protected void stopHandInput() {
		cardNoEdit.setEnabled(false);
	}

	/**
	 * Card type 0 records "05", otherwise a qPBOC flow records "07", and anything else records
	 * "98".
	 */
	public void saveInputMethodForICCard() {
		if (pboc.getCardType() == 0) {
			setContextValue(outputInputMethod, "05");
		} else if (pboc.isUseQPBOC()) {
			setContextValue(outputInputMethod, "07");
		} else {
			setContextValue(outputInputMethod, "98");
		}
	}

	/**
	 * Each dialog is removed rather than dismissed, so the next round builds a new one from the
	 * current appNameList. The list index is sent to the handler plus one, and OK selects the
	 * first application.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		ChooseDialog dialog = new ChooseDialog(this, appNameList) {
			@Override
			protected boolean onSelect(int index) {
				removeDialog(id);
				cancelButton.setEnabled(false);
				selectionHandler.select(index + 1);
				return true;
			}
		};
		dialog.setOnKeyListener(new ChooseDialog.OnKeyListener() {
			@Override
			public void onOkClicked() {
				removeDialog(id);
				cancelButton.setEnabled(false);
				selectionHandler.select(1);
			}

			@Override
			public void onCancelClicked() {
				removeDialog(id);
				quit();
			}
		});
		dialog.setChooseTitle(id == 0 ? "请选择应用" : "请再次选择应用");
		return dialog;
	}

	@Override
	protected void back() {
		quit();
	}

	@Override
	protected EditText getHandInputEdit() {
		return cardNoEdit;
	}

	@Override
	protected void setHint(String hint) {
		hintTv.setText(hint);
	}

	@Override
	protected void showCardErrorMessage(String msg) {
		ToastUtil.toast(msg, 0, 0, 320);
	}

	/**
	 * Skips '=' and the four expiry digits, then takes three characters. For
	 * "1234567890123=2512201000", '=' is at 13, so the code is "201" from positions 18 to 20.
	 * Returns null when the track is too short.
	 */
	private String getServiceCode(String track2) {
		String serviceCode = null;
		int sepIndex = track2.indexOf('=');
		sepIndex += 5;
		if(sepIndex + 3 > track2.length()){
			return serviceCode;
		}
		serviceCode = track2.substring(sepIndex, sepIndex + 3);
		return serviceCode;
	}
	
	/**
	 * Index 1 holds track 2 and index 2 holds track 3.
	 */
	@Override
	protected void onMagCardStriped(boolean[] hasTrack, String[] track) {
		String track2 = hasTrack[1] ? track[1] : null;
		String track3 = hasTrack[2] ? track[2] : null;
		onMagCardStriped(track2, track3);
	}
	
	/**
	 * A null track or one without a separator after its first character means a bad swipe. A
	 * missing service code asks for a bank card again. A chip service code asks for insert or tap
	 * unless the terminal is limited to magnetic cards. Otherwise the PAN is checked and the
	 * tracks are kept for confirmation.
	 */
	private void onMagCardStriped(String track2, String track3){
		int sepIndex = track2 == null ? -1 : track2.indexOf('=');
		if (sepIndex > 0) {
			String serviceCode = getServiceCode(track2);
			
			if(serviceCode == null){
				showCardErrorMessage("请刷银行卡!");
				BeepSound.getInstance().doubleBeep();
				turnOffRfCardLedAll(true);
				
				delaySearch = new Runnable() {
					@Override
					public void run() {
						startSearch();						
					}
				};
				// The restart waits 100 ms and is kept in delaySearch so that onPause can cancel
				// it.
				runOnUiDelayed(delaySearch, 100);
			} else if (!isSupportMagOnly() && checkIsICCard(serviceCode)) {
				// The current hint text is shown as a toast after changeCardType switches to
				// contact or contactless.
				changeCardType("接触|非接", true);
				showCardErrorMessage(hintTv.getText().toString());
				
				delaySearch = new Runnable() {
					@Override
					public void run() {
						startSearch();						
					}
				};
				runOnUiDelayed(delaySearch, 100);
				
				BeepSound.getInstance().doubleBeep();
			} else {
				pan = track2.split("=")[0];
				if (!checkPan(pan)) {
					showCardErrorMessage("请刷银行卡!");
					BeepSound.getInstance().doubleBeep();
					turnOffRfCardLedAll(true);
					
					delaySearch = new Runnable() {
						@Override
						public void run() {
							startSearch();						
						}
					};
					runOnUiDelayed(delaySearch, 100);
				} else {
					showPan(pan);
					// '=' is replaced with 'D' before encryption; track 3 is kept only when it is
					// non-empty.
					this.track2 = encryptTrack(track2.replace('=', 'D'));
					if(track3 != null && !track3.isEmpty()){
						this.track3 = encryptTrack(track3.replace('=', 'D'));
					}
					this.serviceCode = serviceCode;
					
					// Recording "02" here is what makes onFinish write the swiped tracks instead
					// of the field text.
					setContextValue(outputInputMethod, "02");
					
					confirmButton.setEnabled(true);
					confirmButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							next();
						}
					});
					lastConfirmListener = new OnClickListener() {
						public void onClick(View view) {
							next();
						}
					};
				}
			}
		} else {
			showCardErrorMessage("刷卡失败，请重新刷卡!");
			startSearch();
			BeepSound.getInstance().doubleBeep();
			turnOffRfCardLedAll(true);
		}
	}

	/**
	 * Shows the PAN in groups of four, enables confirm and cancel, and starts a 30-second timeout.
	 */
	private void showPan(String pan) {
		ToastUtil.cancel();
		BeepSound.getInstance().beep();
		turnOffRfCardLedAll(true);
		setHint("请核对卡号");
		hintTv.setGravity(Gravity.LEFT);
		confirmButton.setVisibility(View.VISIBLE);
		inputView.setVisibility(View.VISIBLE);
		cardNoEdit.setText(StringUtil.formatString(pan, "XXXX XXXX XXXX XXXX XXXX", true));

		confirmButton.setEnabled(true);
		cancelButton.setEnabled(true);
		setTimeout(30);
	}

	@Override
	protected void onMagCardError(int error) {
		setHint("请刷卡");
		showCardErrorMessage("刷卡失败，请重试!");
		BeepSound.getInstance().doubleBeep();
		turnOffRfCardLedAll(true);
	}

	/**
	 * An "EC_BALANCE" emv attribute forces qPBOC. "CHECK_BALANCE" runs a balance query and
	 * "SIMPLE" runs the simple flow; for that cancellation transaction, cancelAmount is parsed as
	 * a long and narrowed to int as the amount. Every other case calls start with 1.
	 */
	@Override
	protected void onRfCardActivate() {
		cancelButton.setEnabled(false);
		pboc.setTransactionHandler(this);

		if ("EC_BALANCE".equals(getTransactionContext().getAttribute("emv"))) {
			pboc.setUseQPBOC(true);
		}

		if ("CHECK_BALANCE".equals(qPBOCType)) {
			pboc.startQPBOCQuery();// 电子现金余额查询
		} else if ("SIMPLE".equals(getTransactionContext().getAttribute("emv"))) {
			if ("消费撤销".equals(getTransactionContext().getAttribute("name"))) {
				long amount = Long.parseLong(cancelAmount);
				getTransactionContext().getPBOCTransaction().setTransAmount(
						(int) amount);
			}
			pboc.startQPBOCSimple();// 电子现金简易流程发起交易
		} else {
			pboc.start(1);// 正常流程发起交易
		}
		setHint("处理中,请勿移卡!");
	}

	/**
	 * A phone-chip read disables track encryption both here and for later steps through
	 * "forceNoEncTrack", and stores the TLV data. It then finishes with "upcard_success", which
	 * onFinish turns into context values; a failure shows a message and quits.
	 */
	@Override
	protected void onRfPhoneCardActivate(RFDriver driver) {
		cancelButton.setEnabled(false);
		// 读手机芯片卡
		new UPCardReader((RFCpuCardDriver) driver) {

			@Override
			protected void onDataReaded(String pan, String track2,
					String track3, String expiredDate, TLVDataList tlvDatalist) {
				InputCardActivity.this.forceNoEncrypt = true;
				InputCardActivity.this.setContextValue("forceNoEncTrack", "true");
				InputCardActivity.this.pan = pan;
				InputCardActivity.this.track2 = track2;
				InputCardActivity.this.track3 = track3;
				InputCardActivity.this.expiredDate = expiredDate;
				InputCardActivity.this.setContextValue("icTLV", tlvDatalist.toString());
				BeepSound.getInstance().beep();
				InputCardActivity.this.finish("upcard_success");
			}

			@Override
			protected void onServiceCrash() {
			}

			@Override
			public void onFail(int errorCode) {
				InputCardActivity.this.showCardErrorMessage("读卡失败");
				InputCardActivity.this.quit();
			}
		}.startRead();
	}

	/**
	 * Error 164 reports a multi-card collision. Errors 162 and 167 stop the contact and swipe
	 * readers and restart a contactless-only search after 500 ms. Any other error only beeps and
	 * turns the LEDs off.
	 */
	@Override
	protected void onRfCardError(boolean isInActivation, int error) {
		if (error == 164) {
			setContextValue("error", "多卡冲突\n交易拒绝");
			finish("error");
			turnOnRFCardLedForFail();
		} else if (error == 162
				|| error == 167) {
			BeepSound.getInstance().beep();
			changeCardType("非接", false);
			try {
				InsertCardReader.getInstance().stopSearch();
				MagCardReader.getInstance().stopSearch();
			} catch (RequestException e) {
				e.printStackTrace();
			}
			setHint("请重新挥卡!");
			runOnUiDelayed(new Runnable() {

				@Override
				public void run() {
					startSearch();
				}
			}, 500);
		} else {
			BeepSound.getInstance().doubleBeep();
			turnOffRfCardLedAll(true);
		}
	}

	/**
	 * Starts the kernel with 0 for a contact card; the contactless path in onRfCardActivate uses
	 * 1. Cancel stays disabled until a callback that needs user input enables it.
	 */
	@Override
	protected void onInsertCardPowerup(int powerCode, byte[] atr) {
		if (isActive()) {
			cancelButton.setEnabled(false);
			pboc.setTransactionHandler(InputCardActivity.this);
			pboc.start(0);
			setHint("处理中,请勿拔卡!");
			turnOffRfCardLedAll(true);
		}
	}

	@Override
	protected void onInsertCardError(boolean isInPowerup, int error) {
		BeepSound.getInstance().doubleBeep();
		turnOffRfCardLedAll(true);
	}

	@Override
	protected void onServiceCrash() {
	}
	
	/**
	 * Without fallback support the screen quits. A contactless failure in a qPBOC transaction also
	 * quits. Otherwise the search switches to swipe and marks the read as a fallback.
	 */
	@Override
	protected void onFallback(boolean isInsert) {
		if (isActive()) {
			if (!supportFallback) {
				quit();
			} else {
				if (isQPBOCTransaction() && !isInsert) {
					showCardErrorMessage("读IC卡失败");
					quit();
				} else {
					isFallback = true;
					icConditionCode = "2";					
					changeCardType("磁卡", false);
					setHint("读IC卡错，请刷磁条卡!");
					startSearch();
					BeepSound.getInstance().doubleBeep();
					turnOffRfCardLedAll(true);
				}
			}
		}
	}

	/**
	 * On key down, a digit is swallowed once 19 characters are present. The confirm listener is
	 * rebound on every event so that both the button and ENTER run the final PAN check.
	 */
	@Override
	protected boolean onHandInput(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			setContextValue(outputInputMethod, "01");
			confirmButton.setEnabled(true);
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
					&& !checkPan(false)) {
				return true;
			}
		}
		confirmButton.setOnClickListener(lastConfirmListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onHandInputConfirm();
			}
		});
		return false;
	}

	/**
	 * Fails with a message unless the number has 13 to 19 characters.
	 */
	@Override
	protected boolean onHandInputConfirm() {
		setContextValue(outputInputMethod, "01");
		if (!checkPan(true)) {
			showCardErrorMessage("卡号不正确，请检查!");
			return false;
		} else {
			next();
			return true;
		}
	}

	/**
	 * While a local activity has focus, keys go to it unchanged. On key up, HOME, BACK and CLEAR
	 * are consumed while cancel is disabled, and ENTER repeats the last confirm action when
	 * confirm is enabled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isLocalActivityFocus()) {
			return super.dispatchKeyEvent(event);
		} else {
			if (KeyEvent.ACTION_UP == event.getAction()) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_HOME:
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_CLEAR:
					if (cancelButton.isEnabled()) {
						if (abortPBOC()) {
							cancelButton.performClick();
						} else {
							return (super.dispatchKeyEvent(event));
						}
					}
					return true;
				case KeyEvent.KEYCODE_ENTER:
					if (confirmButton.isEnabled()) {
						lastConfirmListener.onClick(confirmButton);
						return true;
					}
					break;
				}
			}
			return (super.dispatchKeyEvent(event));
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while cancel is disabled, so a running chip step cannot be left this
		// way.
		if (cancelButton.isEnabled()) {
			if (abortPBOC()) {
				quit();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected PBOCTransactionHandler getPBOCTransactionHandler() {
		return this;
	}

	@Override
	public void finish() {
		// LEDs are switched off only outside qPBOC flows, whose result handlers already set the
		// LED colour.
		if (pboc != null && !pboc.isUseQPBOC()) {
			turnOffRfCardLedAll();
		}
		super.finish();
	}
}
