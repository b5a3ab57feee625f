/*
 * Reads electronic-cash transaction logs from a contact or contactless card through the EMV level
 * 2 kernel and reports progress through abstract callbacks. start loads the terminal AID list,
 * runs application selection, and then picks an application itself or asks the caller to pick one.
 * selectApplication works in two phases, chosen by which list is set: first log-application
 * selection, which may ask again, then fixing the log entry and reading the log format. After
 * onPrepared, getRecord reads each record on demand, parses it against the format and caches it.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电子现金记录读卡重用类
 * <p>使用时先new。onError、onSelectApplication、onPrepared、onNoRecord、onNoApplication皆不会在new里面调用。
 * 在调用start之后只有onError、onNoApplication、onNoRecord、onSelectApplication、onPrepared会被调用。
 * 在调用selectApplication之后只有onError、onNoRecord、onSelectApplication、onPrepared会被调用。
 * 在onSelectApplication回调中根据给出的应用列表调用selectApplication。</p>
 * 
 */
public abstract class ECRecordReader {
	public static final int CARD_INSERT = 0;
	public static final int CARD_RF = 1;

	/**
	 * Non-null only from start until the first selectApplication call; its presence marks the
	 * first selection phase.
	 */
	private List<CandidateAppInfo> candidateAppInfo;
	private boolean isECLoad;
	private List<CardLogInfo> appInfo;
	private CardLogInfo currentAppInfo;
	/**
	 * The card that start() was given; the log application selection runs on the same one.
	 */
	private CardTypeInfo cardTypeInfo;
	private BytesBuffer formatData;
	/**
	 * Parsed records cached by zero-based index. The cache is reset only by start.
	 */
	private Map<Integer, TLVDataList> records;
	private EMVL2 emvl2;

	public ECRecordReader() {
		emvl2 = EMVL2.getInstance();
	}

	/**
	 * 设置为读取电子现金圈存记录
	 */
	public void setECLoadType() {
		isECLoad = true;
	}

	/**
	 * 选择应用，index为onSelectApplication回调给出的应用列表中的序号。
	 * 
	 * @param index
	 */
	public void selectApplication(int index) {
		if (candidateAppInfo != null) {
			// Reads isECLoad here, so setECLoadType must be called before this point. The flag is
			// not reset by start.
			emvl2.setKernelOption(5, (isECLoad ? 1 : 0));
			List<CardLogInfo> cardLogInfo = new ArrayList<CardLogInfo>();
			// The kernel numbers applications from 1, so the zero-based index is shifted by one.
			int ret = emvl2.startCardLogAppSelection(cardTypeInfo,
					index + 1, cardLogInfo);
			if (ret != 0) {
				// The first phase ends even on failure. With appInfo still null, any later call
				// does nothing until start runs again.
				candidateAppInfo = null;
				onNoRecord();
			} else {
				appInfo = cardLogInfo;
				if (appInfo.isEmpty()) {
					// 卡片未返回日志入口时使用默认的SFI和记录数
					CardLogInfo info = new CardLogInfo() {
						private static final long serialVersionUID = 1L;

						@Override
						public byte getSFI() {
							return 11;
						}

						@Override
						public int getLogNum() {
							return 10;
						}
					};
					// These defaults then give getRecord its SFI and getRecordNum its count.
					appInfo.add(info);
				}
				if (appInfo.size() > 1) {
					List<String> appNameList = new ArrayList<String>();
					for (CardLogInfo info : appInfo) {
						appNameList.add(findInfoName(info.getAID()));
					}
					// The candidate list is cleared only after the names are built, because
					// findInfoName reads it.
					candidateAppInfo = null;
					onSelectApplication(appNameList);
				} else {
					candidateAppInfo = null;
					// With a single log entry, this recursive call goes straight to the second
					// phase because candidateAppInfo is now null.
					selectApplication(0);
				}
			}
		} else if (appInfo != null)
		{
			currentAppInfo = appInfo.get(index);
			// A log count of zero reports no record and skips reading the format.
			if (currentAppInfo.getLogNum() == 0) {
				onNoRecord();
			} else {
				if (readCardLogFormat()) {
					onPrepared();
				}
			}
		}
	}
	/**
	 * Returns null when no candidate has that AID, so the name list may contain null entries.
	 */
	private String findInfoName(byte[] aid) {
		for (CandidateAppInfo info : candidateAppInfo) {
			if (Arrays.equals(info.getAID(), aid)) {
				return getInfoName(info);
			}
		}
		return null;
	}

	private void outputKernLog() {
		String log = emvl2.getKernelLog();
		Log.i("L2 kern log", "" + log);
	}
	/**
	 * Returns null for an index outside 0 to logNum-1, before an application is chosen (count -1),
	 * or when the kernel read fails. Failed reads are not cached, so a later call tries again, and
	 * card record numbers start at 1.
	 */
	public TLVDataList getRecord(int index) {
		int recordNum = getRecordNum();
		if (recordNum < 0 || index < 0 || index >= recordNum) {
			return null;
		}
		TLVDataList record = null;
		if (records != null) {
			record = records.get(index);
			if (record != null) {
				return record;
			}
		}
		if (records == null) {
			records = new HashMap<Integer, TLVDataList>();
		}
		BytesBuffer recordBuffer = new BytesBuffer();
		int ret = emvl2.getRecordData(index + 1, currentAppInfo.getSFI(),
				recordBuffer);
		if (ret != 0) {
			return null;
		}
		record = makeRecord(recordBuffer.getData());
		records.put(index, record);
		return record;
	}

	public int getRecordNum() {
		return currentAppInfo == null ? -1 : currentAppInfo.getLogNum();
	}

	private void loadAllAIDInfo() {
		// Clears the kernel's list before adding each stored AID with its match mode, so the
		// kernel sees exactly the manager's entries.
		emvl2.delAllTerminalAIDList();
		AidParameterManager.getInstance().foreach(
				new BaseParameterManager.EachHandler<AidParameter>() {
					@Override
					public boolean handle(AidParameter param) {
						emvl2.setAidListItem(param.getAID(),
								param.getPartSelect());
						return true;
					}
				});
	}

	private void notifyError(int ret) {
		outputKernLog();
		Log.d("ECRecordReader", "--------------------------ERR[" + ret
				+ "]---------------------");
		onError(ret);
	}

	public void start(int type) {
		// Drops state from a previous card but keeps isECLoad and the kernel option set from it.
		clear();

		loadAllAIDInfo();

		cardTypeInfo = new CardTypeInfo();
		cardTypeInfo.setCardType(type);
		cardTypeInfo.setProtocol(type == CARD_RF ? 1 : 0);

		candidateAppInfo = new ArrayList<CandidateAppInfo>();
		if (type == CARD_INSERT)
		{
			emvl2.setKernKind(0);
		}else
		{
			emvl2.setKernKind(68);
		}
		
		int ret = emvl2.startAppSelection(cardTypeInfo, 0,
				candidateAppInfo);
		if (ret == 0) {
			List<String> appNameList = new ArrayList<String>();
			for (CandidateAppInfo appInfo : candidateAppInfo) {
				appNameList.add(getInfoName(appInfo));
			}
			if (appNameList.isEmpty()) {
				onNoApplication();
			} else if (appNameList.size() == 1) {
				// With one candidate the name list is used only for counting, and the application
				// is chosen without asking.
				selectApplication(0);
			} else {
				onSelectApplication(appNameList);
			}
		} else {
			notifyError(ret);
		}
	}


	/**
	 * Uses the getAPN bytes when they are non-empty (first byte non-zero) and the issuer code
	 * table flag is 1. Otherwise it uses the application label under the same test, and finally
	 * the AID as hex. Text is decoded as GBK, and null is returned if that charset is unavailable.
	 */
	protected String getInfoName(CandidateAppInfo info) {
		String result = null;
		try {
			if (info.getAPN().length <= 0 || info.getAPN()[0] == 0 || info.getIssCTIndexFlag() != 1) {
				if (info.getAppLabel().length <= 0 || info.getAppLabel()[0] == 0) {
					result = BytesUtil.bytes2HexString(info.getAID());
				} else {
					result = new String(info.getAppLabel(), "GBK");
				}
			} else {
				result = new String(info.getAPN(), "GBK");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	private boolean readCardLogFormat() {
		formatData = new BytesBuffer();
		int ret = emvl2.getCardLogFormat(formatData);
		if (ret != 0) {
			notifyError(ret);
			return false;
		}
		return true;
	}

	private void clear() {
		appInfo = null;
		currentAppInfo = null;
		formatData = null;
		records = null;
	}

	/**
	 * For load records, the first 14 record bytes are stored as tag AD before the format is
	 * applied. Each format entry then yields one TLV. formatLen moves by that entry's getTLLength
	 * within the format, and recordLen moves by its getLength within the record data, so the two
	 * offsets advance by different amounts.
	 */
	private TLVDataList makeRecord(byte[] recordData) {
		TLVDataList result = new TLVDataList();
		int formatLen = 0;
		int recordLen = 0;
		int formatTotalLen = formatData.getData().length;
		if (isECLoad) {
			result.addTLV(TLVData.fromData("AD", BytesUtil.subBytes(recordData, 0, 14)));
			recordLen += 14;
		}
		while (formatLen < formatTotalLen) {
			TLVData tlv = TLVData.fromRawData(formatData.getData(), formatLen,
					recordData, recordLen);
			result.addTLV(tlv);
			formatLen += tlv.getTLLength();
			recordLen += tlv.getLength();
		}
		return result;
	}

	public abstract void onSelectApplication(List<String> appNameList);

	protected abstract void onError(int error);

	protected abstract void onPrepared();

	protected abstract void onNoRecord();

	protected abstract void onNoApplication();

	protected abstract void onServiceCrash();
}
