/*
 * Runs the contactless card read as a chain of APDU exchanges. Each response arrives in onSuccess,
 * and the step field decides how that response is read and which command goes next. Data objects
 * from the GPO response and from every record are gathered in cardData. When the queue of record
 * reads is empty, the PAN, track 2 and expiry are taken from cardData and passed to onDataReaded.
 * Any failure stops the chain by calling onFail. startRead must begin each read, because it resets
 * every field the chain shares.
 */
package com.landicorp.android.unionpay.card;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Reads a UnionPay mobile-chip (手机芯片) card over the contactless CPU driver: SELECT PPSE (or
 * the UnionPay AIDs when the card has no PPSE), SELECT the application, GET PROCESSING OPTIONS
 * and READ RECORD for every record of the AFL. It then hands back the PAN (5A), the track 2
 * equivalent data (57, separator 'D'), the expiry date (5F24, YYMM) and every data object read.
 * A status word other than 9000 ends the read with onFail(status word).
 */
public abstract class UPCardReader extends RFCpuCardDriver.OnExchangeListener {

	/** onFail code when the card answered but held no PAN or track 2. */
	public static final int ERROR_NO_CARD_DATA = -1;
	/** onFail code when the driver refused the exchange. */
	public static final int ERROR_REQUEST = -2;

	/**
	 * The first command sent. If its answer holds a 4F, that application is selected directly.
	 */
	private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
	/**
	 * Fallback applications, tried one at a time in this order when the first command or a
	 * selection fails.
	 */
	private static final String[] UNIONPAY_AIDS = { "A000000333010101", "A000000333010102",
			"A000000333010103" };

	private static final int STEP_PPSE = 0;
	private static final int STEP_SELECT_AID = 1;
	private static final int STEP_GPO = 2;
	private static final int STEP_READ_RECORD = 3;

	private final RFCpuCardDriver driver;
	private int step;
	/**
	 * Index of the next fallback to try, so that each entry is tried at most once per read.
	 */
	private int nextAid;
	/**
	 * READ RECORD commands built from the AFL; they are sent one after another from the front of
	 * the list.
	 */
	private final List<String> readCommands = new ArrayList<String>();
	/**
	 * A new list is made for each read so objects from an earlier card are not mixed into this
	 * one.
	 */
	private TLVDataList cardData = new TLVDataList();

	public UPCardReader(RFCpuCardDriver driver) {
		this.driver = driver;
	}

	public void startRead() {
		step = STEP_PPSE;
		nextAid = 0;
		readCommands.clear();
		cardData = new TLVDataList();
		send(SELECT_PPSE);
	}

	protected abstract void onDataReaded(String pan, String track2, String track3,
			String expiredDate, TLVDataList tlvDatalist);

	protected abstract void onServiceCrash();

	@Override
	public void onCrash() {
		onServiceCrash();
	}

	@Override
	protected void onSuccess(byte[] response) {
		// A response shorter than two bytes has no status word.
		if (response == null || response.length < 2) {
			onFail(ERROR_NO_CARD_DATA);
			return;
		}
		// The status word is the last two bytes, so 90 00 gives 0x9000. The remaining bytes are
		// the data.
		int sw = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
		byte[] data = new byte[response.length - 2];
		System.arraycopy(response, 0, data, 0, data.length);
		switch (step) {
		case STEP_PPSE:
			TLVData aid = sw == 0x9000 ? find(TLVDataList.fromBinary(data), "4F") : null;
			if (aid != null) {
				selectAid(aid.getValue());
			} else {
				selectNextUnionPayAid(sw);
			}
			break;
		case STEP_SELECT_AID:
			if (sw != 0x9000) {
				selectNextUnionPayAid(sw);
				break;
			}
			TLVData pdol = find(TLVDataList.fromBinary(data), "9F38");
			String pdolData = pdol == null ? "" : makePdolData(pdol.getBytesValue());
			// With no PDOL the template is "8300" and the command is "80A80000" + "02" + "8300" +
			// "00". With 4 bytes of PDOL data it becomes "8304…", 6 bytes long, so Lc is "06".
			String template = "83" + String.format("%02X", pdolData.length() / 2) + pdolData;
			// The step is set before send, so the reply is handled as a GPO response.
			step = STEP_GPO;
			send("80A80000" + String.format("%02X", template.length() / 2) + template + "00");
			break;
		case STEP_GPO:
			if (sw != 0x9000) {
				onFail(sw);
				break;
			}
			readGpoResponse(data);
			step = STEP_READ_RECORD;
			sendNextRead();
			break;
		case STEP_READ_RECORD:
			if (sw != 0x9000) {
				onFail(sw);
				break;
			}
			TLVData record = find(TLVDataList.fromBinary(data), "70");
			if (record != null) {
				addAll(TLVDataList.fromBinary(record.getBytesValue()));
			}
			sendNextRead();
			break;
		default:
			break;
		}
	}

	private void selectAid(String aidHex) {
		step = STEP_SELECT_AID;
		// Lc is the AID's byte count; a 16-hex-digit AID gives "08".
		send("00A40400" + String.format("%02X", aidHex.length() / 2) + aidHex + "00");
	}

	private void selectNextUnionPayAid(int lastSw) {
		if (nextAid < UNIONPAY_AIDS.length) {
			selectAid(UNIONPAY_AIDS[nextAid++]);
		} else {
			// Once every fallback has been tried, the read fails with the status word of the last
			// answer.
			onFail(lastSw);
		}
	}

	/**
	 * Format 1 (80: AIP then AFL) or format 2 (77 holding 82, 94 and any other data objects).
	 */
	private void readGpoResponse(byte[] data) {
		TLVDataList list = TLVDataList.fromBinary(data);
		String afl = null;
		TLVData format1 = find(list, "80");
		if (format1 != null) {
			String value = format1.getValue();
			// Format 1: the first two bytes are kept as tag 82, and the rest of the value is the
			// AFL.
			cardData.addTLV(TLVData.fromData("82", BytesUtil.hexString2Bytes(value.substring(0, 4))));
			afl = value.substring(4);
		} else {
			TLVData format2 = find(list, "77");
			if (format2 != null) {
				addAll(TLVDataList.fromBinary(format2.getBytesValue()));
				TLVData aflData = cardData.getTLV("94");
				afl = aflData == null ? null : aflData.getValue();
			}
		}
		if (afl != null) {
			byte[] entries = BytesUtil.hexString2Bytes(afl);
			// Each AFL entry is 4 bytes: the SFI in the top five bits of byte 0, then the first
			// and last record numbers. Entry 08 01 03 00 gives SFI 1 and the commands 00B2010C00
			// through 00B2030C00. A trailing partial entry is skipped.
			for (int i = 0; i + 3 < entries.length; i += 4) {
				int sfi = (entries[i] & 0xFF) >> 3;
				for (int rec = entries[i + 1] & 0xFF; rec <= (entries[i + 2] & 0xFF); rec++) {
					readCommands.add(String.format("00B2%02X%02X00", rec, (sfi << 3) | 4));
				}
			}
		}
	}

	private void sendNextRead() {
		if (!readCommands.isEmpty()) {
			send(readCommands.remove(0));
			return;
		}
		TLVData panData = cardData.getTLV("5A");
		TLVData track2Data = cardData.getTLV("57");
		// A read counts as successful only if it produced a PAN or a track 2.
		if (panData == null && track2Data == null) {
			onFail(ERROR_NO_CARD_DATA);
			return;
		}
		String track2 = track2Data == null ? null : trimF(track2Data.getValue());
		// The PAN is taken from 5A with the F padding trimmed. Without 5A, it is track 2 up to the
		// 'D' separator, or all of track 2 when there is no 'D'.
		String pan = panData != null ? trimF(panData.getValue())
				: track2.substring(0, track2.indexOf('D') < 0 ? track2.length() : track2.indexOf('D'));
		TLVData expiry = cardData.getTLV("5F24");
		String expiredDate = null;
		if (expiry != null) {
			expiredDate = expiry.getValue().substring(0, 4);
		} else if (track2 != null && track2.indexOf('D') >= 0 && track2.length() >= track2.indexOf('D') + 5) {
			expiredDate = track2.substring(track2.indexOf('D') + 1, track2.indexOf('D') + 5);
		}
		onDataReaded(pan, track2, null, expiredDate, cardData);
	}

	/**
	 * PDOL data: country and currency (0156), date, time and an unpredictable number where the
	 * card asks for them; zeros for any other object.
	 */
	private String makePdolData(byte[] pdol) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pdol.length) {
			int tagStart = i;
			// A first tag byte whose low five bits are all set is followed by more tag bytes while
			// bit 8 is set. So 9F 37 forms one tag, while 9A is a tag on its own.
			if ((pdol[i++] & 0x1F) == 0x1F) {
				while (i < pdol.length && (pdol[i++] & 0x80) != 0) {
				}
			}
			// A tag with no length byte after it ends the parsing.
			if (i >= pdol.length) {
				break;
			}
			String tag = BytesUtil.bytes2HexString(subBytes(pdol, tagStart, i - tagStart)).toUpperCase();
			int len = pdol[i++] & 0xFF;
			String value;
			if ("9F1A".equals(tag) || "5F2A".equals(tag)) {
				value = "0156";
			} else if ("9A".equals(tag)) {
				value = new SimpleDateFormat("yyMMdd").format(new Date());
			} else if ("9F21".equals(tag)) {
				value = new SimpleDateFormat("HHmmss").format(new Date());
			} else if ("9F37".equals(tag)) {
				value = String.format("%08X", new Random().nextInt());
			} else {
				value = "";
			}
			// Each value is padded with '0' and then cut to exactly len bytes. A 4-byte 9F37 takes
			// 8 hex digits; an unknown object of length 2 becomes "0000".
			while (value.length() < len * 2) {
				value += "0";
			}
			sb.append(value.substring(0, len * 2));
		}
		return sb.toString();
	}

	private void send(String apdu) {
		try {
			driver.exchangeApdu(BytesUtil.hexString2Bytes(apdu), this);
		} catch (RequestException e) {
			e.printStackTrace();
			// A refused exchange stops the chain at once, because no response will arrive to move
			// it on.
			onFail(ERROR_REQUEST);
		}
	}

	private void addAll(TLVDataList list) {
		for (int i = 0; i < list.size(); i++) {
			cardData.addTLV(list.getTLV(i));
		}
	}

	/**
	 * The first data object with the tag, looked for inside constructed objects too.
	 */
	private static TLVData find(TLVDataList list, String tag) {
		for (int i = 0; i < list.size(); i++) {
			TLVData tlv = list.getTLV(i);
			if (tag.equals(tlv.getTag())) {
				return tlv;
			}
			byte first = BytesUtil.hexString2Bytes(tlv.getTag())[0];
			// Bit 6 of the first tag byte marks a constructed object, so the search goes
			// depth-first into its value before moving on to the next sibling.
			if ((first & 0x20) != 0) {
				TLVData inner = find(TLVDataList.fromBinary(tlv.getBytesValue()), tag);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/**
	 * Uppercases the hex and removes trailing F padding, so "12345F" becomes "12345".
	 */
	private static String trimF(String hex) {
		String s = hex.toUpperCase();
		while (s.endsWith("F")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private static byte[] subBytes(byte[] src, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, off, out, 0, len);
		return out;
	}
}
