/*
 * Downloads IC (AID) parameters, public keys and card BIN ranges from the host in chained ISO 8583
 * exchanges, each a DownloadTransactionHandler whose callback starts the next. For IC parameters
 * and keys, queryEMVParameters first collects one identifier string per entry into a list,
 * querying again while the host answers "32". downloadEMVParameters then requests entry i, stores
 * it and recurses with i + 1, and downloadEMVParameterEnd sends the end notice and calls the
 * caller's NextStepInvoker. Card BIN skips the query and pages through downParamStartCode, a field
 * shared by every step of a run.
 */
package com.landicorp.android.unionpay.transaction;

import com.landicorp.android.eptandapi.pboc.AidParameter;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptandapi.pboc.PublicKeyParameterManager;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.finance.transaction.SimpleTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.TransactionController;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;
import com.landicorp.android.unionpay.util.BeepSound;

import java.util.ArrayList;
import java.util.List;

public class ParameterDownloader {
	/**
	 * Each handler is constructed on this controller, see DownloadTransactionHandler.
	 */
	public ParameterDownloader(SimpleTransactionController controller) {
		this.controller = controller;
	}

	public void updateICParam(final TransactionController.UIController ui,
			final NextStepInvoker nextStep) {
		// Filled by the query with one TLV string per entry; the download step sends entry i as
		// its infoId.
		final List<String> info = new ArrayList<String>();
		queryEMVParameters(ui, info, ParameterDownloader.DOWN_IC_PARAM,
				new NextStepInvoker() {
					@Override
					public void invoke() {
						downloadEMVParameters(ui, info, 0,
								ParameterDownloader.DOWN_IC_PARAM, nextStep);
					}
				});
	}

	public void updatePublicKey(final TransactionController.UIController ui,
			final NextStepInvoker nextStep) {
		final List<String> info = new ArrayList<String>();
		queryEMVParameters(ui, info, ParameterDownloader.DOWN_PUBLICKEY,
				new NextStepInvoker() {
					@Override
					public void invoke() {
						downloadEMVParameters(ui, info, 0,
								ParameterDownloader.DOWN_PUBLICKEY, nextStep);
					}
				});
	}

	public void updateCardBin(final TransactionController.UIController ui,
			final NextStepInvoker nextStep) {
		// Stays empty; card BIN pages are keyed by downParamStartCode, not by list entries.
		final List<String> info = new ArrayList<String>();
		downloadEMVParameters(ui, info, 0, ParameterDownloader.DOWN_CARD_BIN,
				nextStep);
	}

	/**
	 * Sends one query and parses its entries into info, which keeps growing across repeated
	 * queries; "30" quits, "32" queries again, anything else parsed calls next.
	 */
	protected void queryEMVParameters(final TransactionController.UIController ui,
			final List<String> info, final int transType,
			final NextStepInvoker next) {
		new DownloadTransactionHandler(this.controller, "POS状态上送") {
			@Override
			public void onBeforeExecuted(Transaction trans,
					TransactionContext transContext) {
				// The start code is "1" plus the two-digit count already collected, so a first
				// query sends "100" and a repeat after 12 entries sends "112".
				transContext.setValue("startCode",
						String.format("1%02d", new Object[] { Integer.valueOf(info.size()) }));
				switch (transType) {
				case ParameterDownloader.DOWN_IC_PARAM:
					transContext.setValue("useType", "icParam");
					break;
				case ParameterDownloader.DOWN_PUBLICKEY:
					transContext.setValue("useType", "publicKey");
					break;
				}
				ui.showInfo("正在查询" + getDownloadTransName(transType) + "信息");
			}

			@Override
			public void onTransferFinish(int retCode, String errorInfo) {
				// A nonzero retCode or a response code other than "00" ends through
				// finishWithError; a failed checkMessageId has already shown its own error.
				if (retCode == 0) {
					if (checkMessageId()) {
						ISO8583Packet respPacket = getContext()
								.getResponsePacket();
						String responseCode = respPacket.getField(39);

						if ("00".equals(responseCode)) {
							String iccCoreInfo = respPacket.getField(62);
							String info1 = iccCoreInfo.substring(0, 2);
							boolean retry = false;
							// "30" ends with "quit" after any key, before anything is parsed.
							if (info1.equals("30")) {
								ui.showInfo("中心无信息，按任意键退出");
								ui.waitKey(500, new TransactionController.KeyHandler() {
									@Override
									public boolean input(int keyid) {
										ui.finishStep("quit");
										return true;
									}
								});
								return;
							}
							// "32" still parses this reply, then sends another query after the
							// loop.
							if (info1.equals("32")) {
								retry = true;
							}

							String elementData = iccCoreInfo.substring(2);
							// Every entry must begin with tag 9F06; parsing stops at the first
							// position that does not.
							while (elementData.startsWith("9F06")) {

								// one entry spans tagNum consecutive TLVs
								int tagNum = 1;
								// Type 2 is DOWN_PUBLICKEY, whose entries span three TLVs; IC
								// entries span one.
								if (2 == transType) {
									tagNum = 3;
								}

								int nextIndex = 0;
								// Each TLV is read as a 4-character tag and a 2-character hex
								// length, then 2 * len hex characters; "9F0605" followed by 10
								// characters moves nextIndex from 0 to 6 to 16.
								for (int i = 0; i < tagNum; i++) {
									nextIndex += 6;
									if (nextIndex > elementData.length()) {
										break;
									}
									int len = Integer.parseInt(elementData
											.substring(nextIndex - 2, nextIndex), 16);
									nextIndex += (len * 2);
								}
								// A truncated last entry is dropped instead of being parsed.
								if (nextIndex > elementData.length()) {
									break;
								}

								String data = elementData.substring(0,
										nextIndex);
								elementData = elementData.substring(nextIndex);
								TLVDataList list = TLVDataList.fromBinary(data);
								// Only 9F06 and 9F22 are kept; this string is what the download
								// step sends as infoId.
								list.retainAll(new String[] { "9F06", "9F22" });
								info.add(list.toString());
							}
							// Recursion passes the same list, so a repeated query appends to the
							// entries already found.
							if (retry) {
								queryEMVParameters(ui,info, transType,next);
							} else {
								next.invoke();
							}
						} else {
							finishWithError(getDownloadTransName(transType)
									+ "查询失败\n" + errorInfo);
						}
					}
				} else
					finishWithError(getDownloadTransName(transType) + "查询失败\n"
							+ errorInfo);
			}
		}
		
				.start(false, false, false);
	}

	protected void downloadEMVParameters(final TransactionController.UIController ui,
			final List<String> info, final int i, final int transType,
			final NextStepInvoker next) {
		// After the last list entry the update flag is cleared and the end notice follows; an
		// empty list lands here at i == 0, before anything stored is deleted. Card BIN never stops
		// here, since its list stays empty.
		if ((i == info.size()) && (transType != ParameterDownloader.DOWN_CARD_BIN)) {
			switch (transType) {
			case ParameterDownloader.DOWN_IC_PARAM:
				AidParameterManager.getInstance().setNeedUpdate(false);
				break;
			case ParameterDownloader.DOWN_PUBLICKEY:
				PublicKeyParameterManager.getInstance().setNeedUpdate(false);
				break;
			}
			downloadEMVParameterEnd(ui, transType, next);
			return;
		}
		new DownloadTransactionHandler(this.controller, "POS参数传递") {
			@Override
			public void onBeforeExecuted(Transaction trans,
					TransactionContext context) {
				// Stored entries are deleted only before the first request, so later requests fill
				// a fresh store.
				if (i == 0) {
					switch (transType) {
					case ParameterDownloader.DOWN_IC_PARAM:
						AidParameterManager.getInstance().deleteAll();
						break;
					case ParameterDownloader.DOWN_PUBLICKEY:
						PublicKeyParameterManager.getInstance().deleteAll();
						break;
					case ParameterDownloader.DOWN_CARD_BIN:
						ParameterDownloader.this.downParamStartCode = "000";
						CardBinManager.getInstance().deleteAll();
						break;
					}
				}
				switch (transType) {
				case ParameterDownloader.DOWN_IC_PARAM:
					// The query's TLV string for entry i becomes the infoId.
					ParameterDownloader.this.downParamStartCode = ((String) info
							.get(i));
					context.setValue("useType", "icParam");
					break;
				case ParameterDownloader.DOWN_PUBLICKEY:
					ParameterDownloader.this.downParamStartCode = ((String) info
							.get(i));
					context.setValue("useType", "publicKey");
					break;
				case ParameterDownloader.DOWN_CARD_BIN:
					context.setValue("useType", "cardBin");
				}
				// i + 1 is only the displayed counter; for card BIN it counts pages.
				ui.showInfo("正在下载" + ParameterDownloader.this.getDownloadTransName(transType) + "[" + (i + 1)
						+ "]");
				context.setValue("infoId",
						ParameterDownloader.this.downParamStartCode);
			}

			public void onTransferFinish(int ret, String errorInfo) {
				if (ret == 0) {
					if (checkMessageId()) {
						ISO8583Packet respPacket = getContext()
								.getResponsePacket();
						String responseCode = respPacket.getField(39);

						if ("00".equals(responseCode)) {
							String downParamResponseCode = respPacket
									.getField(62);
							// A null field 62 ends with "error" at once, without waiting for a
							// key.
							if (downParamResponseCode == null) {
								ui.finishStep("error");
							} else {
								// Replies starting "31", and for card BIN also "32", carry data
								// and are parsed; other IC or key replies store nothing and move
								// to i + 1, and other card BIN replies send the end notice at
								// once.
								if ((!downParamResponseCode.startsWith("31")) && ((transType != ParameterDownloader.DOWN_CARD_BIN) || (!downParamResponseCode.startsWith("32")))) {
									if (transType == ParameterDownloader.DOWN_CARD_BIN) {
										downloadEMVParameterEnd(ui, transType, next);
										return;
									}
								} else {
									switch (transType) {
									case ParameterDownloader.DOWN_IC_PARAM:
										// substring(2) drops the two-character status before TLV
										// parsing.
										TLVDataList tlvList = TLVDataList
												.fromBinary(downParamResponseCode
														.substring(2));

										AidParameter aid = new AidParameter();
										aid.setAID(tlvList.getTLV("9F06").getBytesValue());
										// DF01 equal to 0 sets partSelect to 1; any other value
										// sets 0.
										aid.setPartSelect((tlvList.getTLV("DF01")
												.getByteValue() == 0 ? (byte) 1 : (byte) 0));
										// The version is the first TLV returned for tags 9F08 and
										// 9F09.
										aid.setAppVerNo(tlvList
												.getTLVs(new String[] { "9F08",
														"9F09" }).getTLV(0)
												.getBytesValue());
										aid.setTACDefault(tlvList.getTLV("DF11")
												.getBytesValue());
										aid.setTACOnline(tlvList.getTLV("DF12")
												.getBytesValue());
										aid.setTACDenial(tlvList.getTLV("DF13")
												.getBytesValue());
										aid.setFloorLmt(tlvList.getTLV("9F1B")
												.getBytesValue());
										aid.setLmt(tlvList.getTLV("DF15")
												.getBytesValue());
										aid.setMaxPercent(tlvList.getTLV("DF16")
												.getBytesValue());
										aid.setPercent(tlvList.getTLV("DF17")
												.getBytesValue());
										// DF14, DF18, 9F7B, DF19, DF20 and DF21 are optional; the
										// other tags are read unconditionally.
										if (tlvList.contains("DF14")) {
											aid.setDDOL(tlvList.getTLV("DF14")
													.getBytesValue());
										}
										if (tlvList.contains("DF18")) {
											aid.setTmCap(tlvList.getTLV("DF18")
													.getBytesValue());
										}

										if (tlvList.contains("9F7B")) {
											aid.setEcLimt(tlvList.getTLV("9F7B")
													.getGBKNumberValue());
										}

										if (tlvList.contains("DF19")) {
											aid.setRfFloorLmt(tlvList
													.getTLV("DF19")
													.getGBKNumberValue());
										}
										if (tlvList.contains("DF20")) {
											aid.setRfLimt(tlvList.getTLV("DF20")
													.getGBKNumberValue());
										}

										if (tlvList.contains("DF21")) {
											aid.setRfCVMLimt(tlvList.getTLV("DF21")
													.getGBKNumberValue());
										}
										AidParameterManager.getInstance().add(aid);

										break;
									case ParameterDownloader.DOWN_PUBLICKEY:
										tlvList = TLVDataList
												.fromBinary(downParamResponseCode
														.substring(2));

										PublicKeyInfo pub = new PublicKeyInfo();
										pub.setRid(tlvList.getTLV("9F06")
												.getBytesValue());
										pub.setIndex(tlvList.getTLV("9F22")
												.getByteValue());
										// No expiry tag is read; a new 4-byte array is stored
										// instead.
										pub.setExpiredDate(new byte[4]);
										pub.setMod(tlvList.getTLV("DF02")
												.getBytesValue());
										pub.setExp(tlvList.getTLV("DF04")
												.getBytesValue());
										pub.setHash(tlvList.getTLV("DF03")
												.getBytesValue());
										PublicKeyParameterManager.getInstance().add(
												pub);

										break;
									case ParameterDownloader.DOWN_CARD_BIN:
										String cardBinInfo = downParamResponseCode;
										// The shrunk string needs one leading character, a
										// 3-character info id and then the BIN records, so at
										// least 4 characters.
										cardBinInfo = FieldTypeUtil.shrink(cardBinInfo);
										if (cardBinInfo == null || cardBinInfo.length() < 4) {
											finishWithError(ParameterDownloader.this
													.getDownloadTransName(transType) + "下载失败\n"
													+ "应答报文错误");
											return;
										}
										String downParamInfoID = cardBinInfo.substring(1, 4);
										String cardBinData = cardBinInfo.substring(4);
										// Each record is a 2-digit decimal length and that many
										// characters, so "06123456" adds "123456" and consumes 8;
										// a bad length aborts with an error, keeping the BINs
										// already added.
										while (cardBinData.length() > 0) {
											int binLen = parseBinLength(cardBinData);
											if (binLen < 0 || binLen + 2 > cardBinData.length()) {
												finishWithError(ParameterDownloader.this
														.getDownloadTransName(transType) + "下载失败\n"
														+ "应答报文错误");
												return;
											}
											CardBinManager.getInstance().add(cardBinData.substring(2, binLen + 2));
											cardBinData = cardBinData.substring(binLen + 2);
										}
										// The next page starts after this one: id "041" gives
										// "042".
										ParameterDownloader.this.downParamStartCode = String.format("%03d", Integer
												.valueOf(Integer.parseInt(downParamInfoID) + 1));
									}
								}

								// For card BIN, "32" requests another page and anything else
								// clears the update flag and sends the end notice; IC and key
								// replies always move to the next index.
								if (transType == ParameterDownloader.DOWN_CARD_BIN)
									if (downParamResponseCode
											.startsWith("32")) {
										downloadEMVParameters(ui, info, i + 1,
												transType, next);
									} else {
										CardBinManager.getInstance().setNeedUpdate(false);
										ParameterDownloader.this
												.downloadEMVParameterEnd(ui,
														transType, next);
									}
								else {
									downloadEMVParameters(ui, info, i + 1,
											transType, next);
								}
							}
						} else {
							finishWithError(ParameterDownloader.this
									.getDownloadTransName(transType) + "下载失败\n"
									+ errorInfo);
						}
					}
				} else
					finishWithError(ParameterDownloader.this
							.getDownloadTransName(transType) + "下载失败\n"
							+ errorInfo);
			}
		}
		
				.start(false, false, false);
	}

	protected void downloadEMVParameterEnd(final TransactionController.UIController ui,
			final int transType, final NextStepInvoker next) {
		// Sends the end notice; a "00" reply calls next, and any failure ends through
		// finishWithError.
		new DownloadTransactionHandler(this.controller, "POS参数传递结束") {
			@Override
			public void onBeforeExecuted(Transaction trans,
					TransactionContext transContext) {
				switch (transType) {
				case ParameterDownloader.DOWN_IC_PARAM:
					transContext.setValue("useType", "icParam");
					break;
				case ParameterDownloader.DOWN_PUBLICKEY:
					transContext.setValue("useType", "publicKey");
					break;
				case ParameterDownloader.DOWN_CARD_BIN:
					transContext.setValue("useType", "cardBin");
				}
				ui.showInfo(getDownloadTransName(transType) + "下载完毕!");
			}

			@Override
			public void onTransferFinish(int ret, String errorInfo) {
				if (ret == 0) {
					if (checkMessageId()) {
						ISO8583Packet respPacket = getContext()
								.getResponsePacket();
						String responseCode = respPacket.getField(39);

						if ("00".equals(responseCode))
							next.invoke();
						else
							finishWithError(getDownloadTransName(transType) + "完成通知失败\n"
									+ errorInfo);
					}
				} else
					finishWithError(getDownloadTransName(transType) + "完成通知失败\n"
							+ errorInfo);
			}
		}
		
				.start(false, false, false);
	}

	/**
	 * Returns -1 when fewer than two characters remain or either is not a digit, so the caller
	 * rejects the record; "07..." gives 7.
	 */
	private static int parseBinLength(String data) {
		if (data.length() < 2 || !Character.isDigit(data.charAt(0))
				|| !Character.isDigit(data.charAt(1))) {
			return -1;
		}
		return (data.charAt(0) - '0') * 10 + (data.charAt(1) - '0');
	}

	/**
	 * Returns null for an unknown type.
	 */
	private String getDownloadTransName(int transType) {
		String transName = null;
		switch (transType) {
		case ParameterDownloader.DOWN_IC_PARAM:
			transName = "IC参数";
			break;
		case ParameterDownloader.DOWN_PUBLICKEY:
			transName = "公钥";
			break;
		case DOWN_CARD_BIN:
			transName = "卡BIN";
			break;
		}
		return transName;
	}

	/**
	 * Adds the shared error ending and the reply check used by every step in this class.
	 */
	abstract class DownloadTransactionHandler extends
			SimpleTransactionController.SilenceTransactionHandler {
		public DownloadTransactionHandler(
				SimpleTransactionController controller, String commTips) {
			// SilenceTransactionHandler is an inner class of SimpleTransactionController, so its
			// enclosing instance is supplied with controller.super.
			controller.super(commTips);
		}

		/**
		 * Shows the message, double-beeps, and ends the step with "error" from waitKey's key
		 * handler.
		 */
		protected void finishWithError(String error) {
			getUI().showInfo(error);
			BeepSound.getInstance().doubleBeep();
			getUI().waitKey(1000, new TransactionController.KeyHandler() {
				@Override
				public boolean input(int keyid) {
					getUI().finishStep("error");
					return true;
				}
			});
		}

		/**
		 * The reply message type must be the request's plus 10, as "0800" and "0810" parse to 800
		 * and 810. A missing or mismatched id shows an error and returns false, and callers then
		 * stop.
		 */
		protected boolean checkMessageId() {
			boolean checked = false;
			String messageId = getContext().getPacket().getField(0);
			String responseeId = getContext().getResponsePacket().getField(0);
			if (responseeId == null)
				finishWithError("应答报文错误");
			else if (Integer.parseInt(messageId) + 10 != Integer
					.parseInt(responseeId))
				finishWithError("应答消息码错");
			else
				checked = true;
			return checked;
		}
	}

	/**
	 * The query uses this to start downloading, and callers receive it after the end notice is
	 * accepted.
	 */
	protected static abstract interface NextStepInvoker {
		public abstract void invoke();
	}

	/**
	 * The query parser relies on DOWN_PUBLICKEY being 2.
	 */
	private static final int DOWN_IC_PARAM = 1;
	private static final int DOWN_PUBLICKEY = 2;
	private static final int DOWN_CARD_BIN = 3;
	private SimpleTransactionController controller;
	/**
	 * Info id of the next request: the list entry for IC and keys, or the card BIN page code
	 * "000", "001" and so on.
	 */
	private String downParamStartCode;
}
