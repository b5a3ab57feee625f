/*
 * Runs the card-search step of a payment flow: it works out which input methods are allowed
 * (magnetic swipe, contact IC insert, contactless tap, phone chip, typed card number), starts a
 * search on each matching reader and hands the first card event to abstract callbacks in the
 * subclass. onFirstStart reads the card types and hint from the transaction context,
 * changeCardType and enableCardType turn them into enable flags, and applyCardSupportChange starts
 * the readers. When one reader reports a card, the handler stops the other readers and hand input
 * so only one source goes on. The PBOC transaction is aborted before a card is used, and the class
 * also drives the contactless LEDs and powers down or halts the card driver it activated.
 */
package com.landicorp.android.unionpay.base;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.unionpay.service.FinanceServiceManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;
import com.landicorp.android.unionpay.util.BeepSound;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchCardActivity extends BaseStepActivity {
	private boolean magEnabled = false;
	private boolean insertEnabled = false;
	private boolean rfEnabled = false;
	private boolean handInputEnabled = false;
	/**
	 * Reset on each first start; notifyServiceCrash sets it so onServiceCrash runs at most once
	 * however many readers report a crash.
	 */
	private boolean isCrashHandled = false;
	private boolean isPhoneCardEnabled = false;
	/**
	 * The literal "none" means no card was found yet; any other value from the context makes
	 * isNoNeedSearch skip the whole search.
	 */
	private String cardSearched = "none";
	/**
	 * Card types are joined with "|", and each token maps to one input method in enableCardType.
	 */
	private String cardType = "磁卡|接触|插卡";// default
	/**
	 * Holds the card types allowed when the step began; enableCardType uses it as an upper bound,
	 * so later calls to changeCardType can narrow contact and contactless reading but never add
	 * them back.
	 */
	private String initialCardType;
	private EditText handInputEdit;
	private String[] cardTypeList;
	private RFCpuCardDriver rfDriver;
	private InsertCpuCardDriver insertDriver;
	/**
	 * Kept so cancelRfActivate can remove the activation task from the UI callbacks when a swipe
	 * wins instead.
	 */
	private Runnable delayRfActivate;
	/**
	 * When this context attribute is "SALE", the contactless path skips the reader's own search
	 * and starts a background qPBOC sale instead.
	 */
	private String qPBOCType;
	private String hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * initialCardType is set before changeCardType runs, because enableCardType reads it while
	 * building the flags.
	 */
	@Override
	protected void onFirstStart() {
		super.onStart();
		isCrashHandled = false;
		hint = getParameterFromContext("hint", hint);
		cardSearched = getParameterFromContext("cardSearched", cardSearched);
		qPBOCType = getTransactionContext()
				.getAttribute("qPBOC");

		handInputEdit = getHandInputEdit();
		if (handInputEdit != null)
			handInputEdit.setEnabled(false);
		initialCardType = cardType;
		// A card already found earlier in the flow leaves all readers idle and the hand-input box
		// disabled.
		if (!this.isNoNeedSearch()) {
			if (hint != null)
				setHint(hint);
			initialCardType = getParameterFromContext("cardType", cardType);
			// An explicit hint from the context is kept; only without one is a hint built from the
			// enabled card types.
			changeCardType(initialCardType, hint == null);
			startSearch();
		}
	}

	protected boolean isQPBOCTransaction() {
		return getTransactionContext().getPBOCTransaction() != null ? getTransactionContext()
				.getPBOCTransaction().isUseQPBOC() : false;
	}

	/**
	 * Needs initialCardType, so it is only valid after onFirstStart has run.
	 */
	protected boolean isSupportMagOnly() {
		return !initialCardType.contains("接触")
				&& !initialCardType.contains("非接");
	}

	protected boolean isNoNeedSearch() {
		return !"none".equals(cardSearched);
	}

	protected String getCardSearched() {
		return cardSearched;
	}

	/**
	 * Example: with insert and swipe enabled the text grows to "请插入IC卡或刷卡或", and dropping the last
	 * character leaves "请插入IC卡或刷卡".
	 */
	private void refreshHint() {
		this.hint = "请";
		if (insertEnabled)
			this.hint += "插入IC卡或";
		if (magEnabled)
			this.hint += "刷卡或";
		if (handInputEnabled)
			this.hint += "输入卡号或";
		if (rfEnabled)
			this.hint += isPhoneCardEnabled ? "将手机放入感应区或" : "挥卡或";
		// drop the trailing "或"
		this.hint = this.hint.substring(0, this.hint.length() - 1);
		setHint(this.hint);
	}

	/**
	 * On insert, the PBOC transaction must abort first. Then swipe, tap and hand input are stopped
	 * before the CPU driver powers up, so a second card source cannot start in parallel.
	 */
	protected void startInsertCardSearch() {
		try {
			InsertCardReader.getInstance().searchCard(
					new InsertCardReader.OnSearchListener(getIdleHandler()) {

						@Override
						public void onCrash() {
							showCardErrorMessage("插卡异常，请稍后重试!");
							finish("error");
							notifyServiceCrash();
						}

						@Override
						public void onFail(int reson) {
							// A failed insert search restarts the step timeout and lets the
							// subclass fall back, with fromInsert set to true.
							restartTimeout();
							onFallback(true);
						}

						@Override
						public void onCardInsert() {
							setHint("处理中,请勿拔卡!");
							try {
								if (abortPBOC()) {
									stopHandInput();
									MagCardReader.getInstance().stopSearch();
									RFCardReader.getInstance().stopSearch();
									insertDriver = (InsertCpuCardDriver) InsertCardReader
											.getInstance().getDriver(
													"CPU");
									insertDriver
											.powerup(new InsertCpuCardDriver.OnPowerupListener(
													getIdleHandler()) {

												@Override
												public void onCrash() {
													showCardErrorMessage("IC卡上电失败，请稍后重试!");
													finish("error");
													notifyServiceCrash();
												}

												@Override
												public void onPowerup(
														int protocol, byte[] atr) {
													onInsertCardPowerup(
															protocol, atr);
												}

												@Override
												public void onFail(int error) {
													restartTimeout();
													onFallback(true);
												}

											});
								}
							} catch (RequestException e) {
								showCardErrorMessage("IC卡上电失败!");
								finish("error");
							}
						}
					});
		} catch (RequestException e) {
			showCardErrorMessage("IC卡寻卡失败!");
			finish("error");
			notifyServiceCrash();
		}
	}

	protected void startSearch() {
		applyCardSupportChange();
	}

	protected abstract void setHint(String hint);

	protected abstract EditText getHandInputEdit();

	protected abstract PBOCTransaction.PBOCTransactionHandler getPBOCTransactionHandler();

	protected abstract boolean onHandInput(int keyCode, KeyEvent event);

	protected abstract boolean onHandInputConfirm();

	protected abstract void stopHandInput();

	protected abstract void onFallback(boolean fromInsert);

	protected abstract void onServiceCrash();

	protected abstract void onMagCardError(int code);

	protected abstract void onMagCardStriped(boolean hasTrack[], String[] data);

	protected abstract void showCardErrorMessage(String message);

	protected abstract void onInsertCardError(boolean wait, int code);

	protected abstract void onInsertCardPowerup(int protocol, byte atr[]);

	/**
	 * Example: "磁卡|接触|插卡" is split on a literal "|" (the character class stops it acting as regex
	 * alternation) into three tokens. "插卡" matches no branch in enableCardType, so it enables
	 * nothing.
	 */
	protected void changeCardType(String cardType, boolean refreshhint) {
		this.cardType = cardType;
		cardTypeList = cardType.split("[|]");
		enableCardType();
		if (refreshhint)
			refreshHint();
	}

	/**
	 * The hand-input box is disabled before the readers start and is enabled again, with the
	 * first-key listener, only after them.
	 */
	private void applyCardSupportChange() {
		if (handInputEdit != null) {
			handInputEdit.setEnabled(false);
			handInputEdit.setOnClickListener(null);
		}
		if (magEnabled)
			startMagCardSearch();
		if (rfEnabled)
			startRFCardSearch();
		if (insertEnabled)
			startInsertCardSearch();
		if (handInputEnabled && handInputEdit != null) {
			handInputEdit.setEnabled(true);
			handInputEdit.setOnKeyListener(onFirstKeyInputListener);
		}
	}

	/**
	 * All flags are cleared first, so the result depends only on the current cardTypeList. count
	 * is the number of tokens that enabled something.
	 */
	protected void enableCardType() {
		handInputEnabled = false;
		insertEnabled = false;
		isPhoneCardEnabled = false;
		rfEnabled = false;
		magEnabled = false;
		int count = 0;
		if (cardTypeList != null)
			for (String c : cardTypeList) {
				if (c.equals("磁卡")) {
					magEnabled = true;
					count++;
				}
				if (c.equals("手输")) {
					handInputEnabled = true;
					count++;
				}
				// A contact token enables inserting only if the initial card types also allowed
				// it. A contactless token also needs the transaction check below.
				if (c.equals("接触") && initialCardType.contains(c)) {
					insertEnabled = true;
					count++;
				}
				if (c.equals("非接") && initialCardType.contains(c)
						&& isCurrentTrsactionSupportRFCard()) {
					rfEnabled = true;
					count++;
				}
				// The phone-chip token turns on contactless reading with no check on
				// initialCardType or the transaction name. It also switches the hint and the
				// activation callback to the phone variant.
				if (c.equals("手机芯片")) {
					isPhoneCardEnabled = true;
					rfEnabled = true;
					count++;
				}
			}
		// Hand input alone is always kept. Combined with any other method, it stays on only when
		// the stored setting is "true": "preAuthHandInput" for the transaction named 预授权, and
		// "handInput" for all others.
		if (handInputEnabled && count > 1) {
			if ("预授权".equals(getTransactionName())) {
				handInputEnabled = "true".equals(getTransactionContext()
						.getPersistenceValue("preAuthHandInput"));
			} else {
				handInputEnabled = "true".equals(getTransactionContext()
						.getPersistenceValue("handInput"));
			}
		}
	}

	/**
	 * On a terminal that is not a port device, every transaction allows contactless. On a port
	 * device, only the transaction names listed here do.
	 */
	private boolean isCurrentTrsactionSupportRFCard() {
		if (!TerminalInfo.getInstance().isPortDevice())
			return true;
		String transactionName = getTransactionName();
		List<String> nameList = new ArrayList<String>();
		nameList.add("消费");
		nameList.add("余额查询");
		nameList.add("快速支付");
		nameList.add("圈存日志");
		nameList.add("电子现金余额查询");
		nameList.add("明细查询");
		nameList.add("退货");
		nameList.add("消费撤销");
		return nameList.contains(transactionName);
	}

	protected void startQPBOCSale() {
		PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
		if (pboc != null) {
			FinanceServiceManager.stopWaitingLED();
			pboc.setTransactionHandler(getPBOCTransactionHandler());
			pboc.startQPBOCSaleInBackground(400);
		}
	}

	/**
	 * Installs this step's handler before aborting. It returns false only when a PBOC transaction
	 * exists and refuses to abort, and callers then drop the card event.
	 */
	protected boolean abortPBOC() {
		PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
		if (pboc != null) {
			pboc.setTransactionHandler(getPBOCTransactionHandler());
			if (!pboc.abort())
				return false;
		}
		return true;

	}

	/**
	 * onFail restarts the timeout for every reason, and onRfCardError is reported whether or not a
	 * fallback happened.
	 */
	protected void startRFCardSearch() {
		if ("SALE".equals(qPBOCType)) {
			startQPBOCSale();
		} else {
			try {
				RFCardReader.getInstance().searchCard(
						new RFCardReader.OnSearchListener(getIdleHandler()) {

							@Override
							public void onCrash() {
								showCardErrorMessage("IC卡寻卡失败，请稍后重试!");
								finish("error");
							}

							@Override
							public void onFail(int reason) {
								restartTimeout();
								// timeout errors do not fall back
								if (reason != 164
										&& 162 != reason
										&& 167 != reason)
									onFallback(false);
								onRfCardError(false, reason);
							}

							@Override
							public void onCardPass(int cardType) {
								// The card-type code reported by the reader chooses the driver
								// name used for activation. Any other code is rejected and the
								// step quits.
								String driverName;
								if (cardType == 5)
									driverName = "CPU";
								else if (cardType == 2
										|| cardType == 3
										|| cardType == 4)
									driverName = "PRO";
								else {
									showCardErrorMessage("请使用银行卡!" + cardType);
									quit();
									return;
								}
								try {
									if ("SALE"
											.equals(qPBOCType)) {
										startQPBOCSale();
										stopHandInput();
										InsertCardReader.getInstance()
												.stopSearch();
										MagCardReader.getInstance()
												.stopSearch();
									} else {
										stopHandInput();
										InsertCardReader.getInstance()
												.stopSearch();
										// The activation is stored in a field so a swipe can
										// cancel it. Here it runs at once on the current thread,
										// and it stops the swipe search only when it actually
										// runs.
										delayRfActivate = new Runnable() {
											@Override
											public void run() {
												try {
													MagCardReader.getInstance()
															.stopSearch();
													RFCardReader
															.getInstance()
															.activate(
																	driverName,
																	new RFCardReader.OnActiveListener(
																			getIdleHandler()) {

																		@Override
																		public void onCrash() {
																			showCardErrorMessage("IC卡激活失败，请稍后重试!");
																			finish("error");
																			notifyServiceCrash();
																		}

																		@Override
																		public void onUnsupport(
																				String name) {
																		}

																		@Override
																		public void onCardActivate(
																				RFDriver driver) {
																			// For a phone chip, the processing hint is left
																			// alone and onRfPhoneCardActivate gets the raw
																			// driver instead of onRfCardActivate.
																			if (!isPhoneCardEnabled)
																				setHint("处理中,请勿移卡!");
																			rfDriver = (RFCpuCardDriver) driver;
																			// Both LED calls do nothing unless the transaction
																			// uses qPBOC.
																			if (isQPBOCTransaction()) {
																				turnOnRFCardLedForProcess();
																			} else {
																				turnOnRFCardLedForSuccess();
																			}
																			if (!isPhoneCardEnabled)
																				onRfCardActivate();
																			else
																				onRfPhoneCardActivate(driver);
																		}

																		@Override
																		public void onActivateError(
																				int reason) {
																			restartTimeout();
																			if (reason != 164
																					&& 162 != reason
																					&& 167 != reason)
																				onFallback(false);
																			onRfCardError(
																					true,
																					reason);
																		}
																	});
												} catch (RequestException e) {
													onServiceCrash();
												}
											}
										};
										delayRfActivate.run();
									}
								} catch (RequestException e) {
									e.printStackTrace();
								}

							}
						});
			} catch (RequestException e) {
				showCardErrorMessage("IC卡寻卡失败，请稍后重试!");
				finish("error");
				notifyServiceCrash();
			}
		}
	}

	protected abstract void onRfCardError(boolean wait, int reason);

	protected abstract void onRfCardActivate();

	protected abstract void onRfPhoneCardActivate(RFDriver driver);

	/**
	 * The listener's checkValid and isTrackExists rules decide which swipes reach onCardStriped;
	 * other swipes go to onFail.
	 */
	protected void startMagCardSearch() {
		try {
			MagCardReader magCardReader = MagCardReader.getInstance();
			final MagCardReader.OnSearchListener onSearchListener = new MagCardReader.OnSearchListener(
					getIdleHandler()) {

				@Override
				public void onCrash() {
					cancelRfActivate();
					showCardErrorMessage("刷卡异常，请稍后重试!");
					finish("error");
					notifyServiceCrash();
				}

				@Override
				public void onFail(int code) {
					cancelRfActivate();
					restartTimeout();
					try {
						stopHandInput();
						InsertCardReader.getInstance().stopSearch();
						RFCardReader.getInstance().stopSearch();
					} catch (RequestException e) {
						e.printStackTrace();
					}
					// A failed swipe re-arms the magnetic reader right away, but the insert and
					// contactless searches stay stopped.
					startMagCardSearch();
					Log.d("SearchCard", "=====onMagCardError code:" + code);
					onMagCardError(code);
				}

				@Override
				public void onCardStriped(boolean[] hasTrack, String[] data) {
					// A swipe that the PBOC abort refuses is ignored entirely: no timeout restart
					// and no stopping of the other readers.
					if (abortPBOC()) {
						cancelRfActivate();
						restartTimeout();
						try {
							stopHandInput();
							InsertCardReader.getInstance().stopSearch();
							RFCardReader.getInstance().stopSearch();
						} catch (RequestException e) {
							e.printStackTrace();
						}
						onMagCardStriped(hasTrack, data);
					}
				}

				@Override
				public boolean checkValid(int[] trackStates, String[] data) {
					return (trackStates[1] == 0 || trackStates[1] == 1)
							&& data[1].length() >= 21
							&& data[1].length() <= 37
							&& data[1].indexOf('=') >= 12
							&& (trackStates[1] != 0 || trackStates[2] != 0);
				}

				// A track counts as present only when the reader's error code is 1; the track data
				// is not checked.
				@Override
				public boolean isTrackExists(int track, int err, String data) {
					return err == 1;
				}
			};
			magCardReader.searchCard(onSearchListener);
		} catch (RequestException e) {
			e.printStackTrace();
			finish("error");
			notifyServiceCrash();
		}
	}

	/**
	 * The first key press that is not an ACTION_UP and not one of the listed system keys stops
	 * every reader and narrows the card type to hand input only. It then swaps in
	 * onInputingListener and forwards the same key to it. All other events are consumed without
	 * effect.
	 */
	private View.OnKeyListener onFirstKeyInputListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() != KeyEvent.ACTION_UP
					&& KeyEvent.KEYCODE_MENU != keyCode
					&& KeyEvent.KEYCODE_TAB != keyCode
					&& KeyEvent.KEYCODE_APP_SWITCH != keyCode
					&& KeyEvent.KEYCODE_CLEAR != keyCode
					&& KeyEvent.KEYCODE_BACK != keyCode) {
				try {
					MagCardReader.getInstance().stopSearch();
					RFCardReader.getInstance().stopSearch();
					InsertCardReader.getInstance().stopSearch();
				} catch (RequestException e) {
				}
				changeCardType("手输", true);
				getHandInputEdit().setOnKeyListener(onInputingListener);
				return onInputingListener.onKey(v, keyCode, event);
			}
			return true;
		}
	};

	/**
	 * Enter confirms only on key release. Enter key-down returns false so it is not consumed, and
	 * every other key goes to onHandInput.
	 */
	private View.OnKeyListener onInputingListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				return event.getAction() == KeyEvent.ACTION_UP ? onHandInputConfirm()
						: false;
			} else {
				return onHandInput(keyCode, event);
			}
		}
	};

	private void notifyServiceCrash() {
		if (!isCrashHandled) {
			isCrashHandled = true;
			onServiceCrash();
		}
	}

	/**
	 * Only has an effect after an RF card has passed and the activation task was created.
	 */
	private void cancelRfActivate() {
		if (delayRfActivate != null)
			removeUiCallbacks(delayRfActivate);
	}

	@Override
	protected void onReloginSuccess() {
		startSearch();
	}

	protected void turnOffRfCardLedAll() {
		turnOffRfCardLedAll(false);
	}

	/**
	 * During a qPBOC transaction, the LEDs are left as they are unless force is true.
	 */
	protected void turnOffRfCardLedAll(boolean force) {
		if (force || !isQPBOCTransaction()) {
			FinanceServiceManager
					.startWaitingLED(5);
			RFCardReader.getInstance().trunOffLed(0);
			RFCardReader.getInstance().trunOffLed(1);
			RFCardReader.getInstance().trunOffLed(2);
			RFCardReader.getInstance().trunOffLed(3);
		}
	}

	protected void turnOnRFCardLedForReady() {
		if (isQPBOCTransaction()) {
			RFCardReader.getInstance().trunOffLed(0);
			RFCardReader.getInstance().trunOnLed(1);
			RFCardReader.getInstance().trunOffLed(2);
			RFCardReader.getInstance().trunOffLed(3);
		}
	}

	/**
	 * Lights LEDs 0 to 2, beeps, and sets "noBeep" in the context. After 800 ms all four LEDs go
	 * off on the idle handler.
	 */
	protected void turnOnRFCardLedForSuccess() {
		if (isQPBOCTransaction()) {
			BeepSound.getInstance().playerBeep();
			setContextValue("noBeep", "true");
			RFCardReader.getInstance().trunOnLed(0);
			RFCardReader.getInstance().trunOnLed(1);
			RFCardReader.getInstance().trunOnLed(2);
			RFCardReader.getInstance().trunOffLed(3);
			getIdleHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					RFCardReader.getInstance().trunOffLed(0);
					RFCardReader.getInstance().trunOffLed(1);
					RFCardReader.getInstance().trunOffLed(2);
					RFCardReader.getInstance().trunOffLed(3);
				}
			}, 800);
		}
	}

	/**
	 * Beeps only if the PBOC transaction is really using qPBOC. LED 3 is lit in every qPBOC case
	 * and stays on.
	 */
	protected void turnOnRFCardLedForFail() {
		if (isQPBOCTransaction()) {
			PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
			if (pboc != null && pboc.isUseQPBOC()) {
				setContextValue("noBeep", "true");
				BeepSound.getInstance().tribleBeep();
			}
			RFCardReader.getInstance().trunOffLed(0);
			RFCardReader.getInstance().trunOffLed(1);
			RFCardReader.getInstance().trunOffLed(2);
			RFCardReader.getInstance().trunOnLed(3);
		}
	}

	/**
	 * Same LED pattern as the no-argument version, but with no beep, and all LEDs clear after
	 * delayTime milliseconds.
	 */
	protected void turnOnRFCardLedForFail(int delayTime) {
		if (isQPBOCTransaction()) {
			RFCardReader.getInstance().trunOffLed(0);
			RFCardReader.getInstance().trunOffLed(1);
			RFCardReader.getInstance().trunOffLed(2);
			RFCardReader.getInstance().trunOnLed(3);
			getIdleHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					RFCardReader.getInstance().trunOffLed(0);
					RFCardReader.getInstance().trunOffLed(1);
					RFCardReader.getInstance().trunOffLed(2);
					RFCardReader.getInstance().trunOffLed(3);
				}
			}, delayTime);
		}
	}

	protected void turnOnRFCardLedForProcess() {
		if (isQPBOCTransaction()) {
			FinanceServiceManager.stopWaitingLED();
			RFCardReader.getInstance().trunOnLed(0);
			RFCardReader.getInstance().trunOnLed(1);
			RFCardReader.getInstance().trunOffLed(2);
			RFCardReader.getInstance().trunOffLed(3);
		}
	}

	@Override
	public void onAttachedToWindow() {
		// 设置Window Type
		getWindow().setType(2009);
		super.onAttachedToWindow();
	}

	/**
	 * Prefers the driver this step activated and falls back to the PBOC transaction's driver. It
	 * returns null if neither exists.
	 */
	protected RFCpuCardDriver getRFCpuDriver() {
		if (rfDriver != null)
			return rfDriver;
		else {
			PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
			return pboc != null ? pboc.getCardDriver() : null;
		}
	}

	/**
	 * If an RF driver was activated, it is halted and any insert driver is left powered. Otherwise
	 * the insert driver is powered down. Request failures are only logged.
	 */
	protected void powerdown() {
		if (rfDriver != null || insertDriver != null) {
			if (rfDriver == null) {
				if (insertDriver != null) {
					try {
						insertDriver.powerdown();
					} catch (RequestException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					rfDriver.halt();
				} catch (RequestException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
