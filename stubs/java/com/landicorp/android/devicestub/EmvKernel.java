package com.landicorp.android.devicestub;

import android.os.Parcel;

import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EMV level 2 kernel behind request 0x00FF0002 of the terminal's device service.
 * It is a plain kernel, not the terminal's: it keeps the AIDs, CA public keys and terminal data
 * the app loads, selects the application of the presented chip card when one of the loaded AIDs
 * matches it, and answers the card's data from what the run gave the card (see {@link EmvApp}).
 * The card goes online: the first GENERATE AC gives an ARQC, the second a TC when the host's
 * authorisation response code (tag 8A) is "00", else an AAC. Its cryptogram is the first 8 bytes
 * of SHA-256 over amount, unpredictable number, ATC, PAN and cryptogram type. A CVM list (8E)
 * whose first rule is online PIN asks the app for an online PIN once. Binary layouts are those of
 * the SDK's own emv.data classes. qPBOC (0xFF01) answers a tapped card by its application: one
 * that runs contactless ({@link EmvApp#contactless()}) approves offline (0x61) when its EC balance
 * (9F79) covers the amount, else asks to go online (0x62); any other card gets 0x63, "use the
 * contact interface". The card's logs: its entry (9F4D, or DF4D for the load log) and format
 * (9F4F, DF4F) from its data objects, its records read from the card itself (READ RECORD).
 * Part of the terminal device stand-in.
 */
class EmvKernel {
	private static final int OK = 0;
	private static final int ERROR_FAILED = 143;
	private static final int AC_TC = 0;
	private static final int AC_AAC = 1;
	private static final int AC_ARQC = 2;

	private final TerminalDevice device;
	private final SecureRandom random = new SecureRandom();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private final List<Integer> aidPartial = new ArrayList<Integer>();
	private final List<byte[]> capks = new ArrayList<byte[]>();
	private final Map<String, byte[]> terminal = new HashMap<String, byte[]>();

	private SmartCard card;
	private EmvApp app;
	private boolean loadLog;
	private int amount;
	private byte[] tvr = new byte[5];
	private byte[] tsi = new byte[2];
	private byte[] un = new byte[4];
	private byte[] ac = new byte[8];
	private byte cid;
	private byte[] arc = new byte[0];
	private byte[] cvmResults = Hex.decode("3F0000");
	private boolean pinAsked;
	private String qpbocPkg;
	private int qpbocAmount;

	EmvKernel(TerminalDevice device) {
		this.device = device;
	}

	synchronized void reset() {
		aids.clear();
		aidPartial.clear();
		capks.clear();
		terminal.clear();
		card = null;
		app = null;
		qpbocPkg = null;
	}

	/** A card came to the contactless reader: a waiting qPBOC reads it. */
	synchronized void onTap(SmartCard card) {
		if (qpbocPkg != null && card.getEmv() != null) {
			String pkg = qpbocPkg;
			qpbocPkg = null;
			final EmvApp tapped = card.getEmv();
			final byte[] balance = tapped.tags.get("9F79");
			device.sendEvent(pkg, 0x601, new TerminalDevice.Payload() {
				public boolean write(Parcel p) {
					p.writeInt(2);
					if (!tapped.contactless) {
						p.writeInt(0x63);
						return true;
					}
					boolean offline = balance != null && Long.parseLong(Hex.encode(balance)) >= qpbocAmount;
					p.writeInt(offline ? 0x61 : 0x62);
					p.writeInt((int) (System.currentTimeMillis() / 1000));
					p.writeInt(0);
					p.writeString(tapped.pan);
					p.writeString(tapped.panSeq);
					p.writeString(tapped.expiry);
					p.writeString(tapped.pan + "D" + tapped.expiry.substring(0, 4));
					p.writeString(balance != null ? Hex.encode(balance) : "");
					CandidateAppInfo info = new CandidateAppInfo();
					info.setAID(tapped.aid);
					info.setAppLabel(gbk(tapped.label));
					info.setAPN(gbk(tapped.label));
					p.writeByteArray(info.toBinary());
					p.writeByteArray(terminal.get("9F33"));
					return true;
				}
			});
		}
	}

	synchronized void request(String pkg, Parcel in, Parcel reply) {
		int type = in.readInt();
		Parcel out = reply != null ? reply : Parcel.obtain();
		try {
			handle(pkg, type, in, out);
		} finally {
			if (out != reply) {
				out.recycle();
			}
		}
	}

	private void handle(String pkg, int type, Parcel in, Parcel out) {
		switch (type) {
		case 1: case 2: case 4: case 12: case 17: case 18: case 19: case 20: case 23: case 31:
		case 37: case 38: case 55: case 56:
			// terminal settings and options: taken, nothing to serve from them
			out.writeInt(OK);
			break;
		case 3: // start application selection
			selectApplication(out);
			break;
		case 5: // start application
			in.readInt();
			startTransaction(in.createByteArray());
			out.writeInt(OK);
			out.writeInt(0);
			break;
		case 6: // read application data
			out.writeInt(app != null ? OK : ERROR_FAILED);
			out.writeByteArray(app != null ? appData() : null);
			break;
		case 7: // offline data authentication: none performed
			tvr[0] |= 0x80;
			out.writeInt(app != null ? OK : ERROR_FAILED);
			break;
		case 8: // terminal risk management
			tsi[0] |= 0x08;
			out.writeInt(OK);
			out.writeInt(0);
			break;
		case 9: // processing restrictions
			out.writeInt(OK);
			out.writeInt(0);
			break;
		case 10: // terminal action analysis, first GENERATE AC
			in.readInt();
			out.writeInt(generateAc(AC_ARQC));
			out.writeByteArray(transData());
			break;
		case 11: { // online data from the host, second GENERATE AC
			Map<String, byte[]> host = Tlv.parse(in.createByteArray());
			arc = host.containsKey("8A") ? host.get("8A") : new byte[0];
			boolean approved = Arrays.equals(arc, new byte[] { '0', '0' });
			out.writeInt(generateAc(approved ? AC_TC : AC_AAC));
			out.writeByteArray(transData());
			break;
		}
		case 13: // set terminal data
			terminal.putAll(Tlv.parse(in.createByteArray()));
			out.writeInt(OK);
			break;
		case 14: case 15: case 45: { // data by tag
			byte[] v = tag(Hex.encode(in.createByteArray()));
			out.writeInt(v != null ? OK : ERROR_FAILED);
			out.writeByteArray(v);
			break;
		}
		case 21: // delete all AIDs
			aids.clear();
			aidPartial.clear();
			out.writeInt(OK);
			break;
		case 22: { // delete one AID
			byte[] aid = in.createByteArray();
			for (int i = aids.size() - 1; i >= 0; i--) {
				if (Arrays.equals(aids.get(i), aid)) {
					aids.remove(i);
					aidPartial.remove(i);
				}
			}
			out.writeInt(OK);
			break;
		}
		case 24: // add one AID: AID, 0 exact / 1 partial selection
			aids.add(in.createByteArray());
			aidPartial.add(in.readInt());
			out.writeInt(OK);
			break;
		case 25: // number of AIDs
			out.writeInt(aids.size());
			break;
		case 27: // delete all CA public keys
			capks.clear();
			out.writeInt(OK);
			break;
		case 30: // add a CA public key
			capks.add(in.createByteArray());
			out.writeInt(OK);
			break;
		case 32: // number of CA public keys
			out.writeInt(capks.size());
			break;
		case 34: { // the CA public keys
			int n = Math.min(in.readInt(), capks.size());
			out.writeInt(OK);
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				out.writeByteArray(capks.get(i));
			}
			break;
		}
		case 36: // terminal serial number
			out.writeInt(OK);
			out.writeByteArray(gbk(System.getProperty("eptand.sn", "")));
			break;
		case 39: // random number
			out.writeInt(OK);
			out.writeInt(random.nextInt());
			break;
		case 40: // transaction data
			out.writeInt(OK);
			out.writeByteArray(transData());
			break;
		case 41: { // EC balance
			byte[] v = app != null ? app.tags.get("9F79") : null;
			out.writeInt(v != null ? OK : ERROR_FAILED);
			out.writeByteArray(v);
			break;
		}
		case 42: // cardholder verification
			out.writeInt(verifyCardholder());
			out.writeByteArray(new byte[0]);
			break;
		case 43: // final selection
			in.readInt();
			out.writeInt(app != null ? OK : ERROR_FAILED);
			out.writeInt(0);
			out.writeByteArray(app != null ? fci() : null);
			break;
		case 44: // get processing options
			in.readInt();
			startTransaction(in.createByteArray());
			out.writeInt(app != null ? OK : ERROR_FAILED);
			out.writeInt(0);
			break;
		case 46: { // data objects as TLVs, after one count byte
			int n = in.readInt();
			ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
			int found = 0;
			for (int i = 0; i < n; i++) {
				String t = Hex.encode(in.createByteArray());
				byte[] v = t.length() > 0 ? tag(t) : null;
				if (v != null) {
					byte[] tlv = Tlv.encode(t, v);
					tlvs.write(tlv, 0, tlv.length);
					found++;
				}
			}
			byte[] body = tlvs.toByteArray();
			byte[] data = new byte[body.length + 1];
			data[0] = (byte) found;
			System.arraycopy(body, 0, data, 1, body.length);
			out.writeInt(OK);
			out.writeByteArray(data);
			break;
		}
		case 48: { // value of a tag in a TLV string
			Map<String, byte[]> tlv = Tlv.parse(in.createByteArray());
			byte[] v = tlv.get(Hex.encode(in.createByteArray()));
			out.writeInt(v != null ? OK : ERROR_FAILED);
			out.writeByteArray(v);
			break;
		}
		case 50: // kernel version
			out.writeInt(OK);
			out.writeByteArray(gbk("EMV L2 stand-in"));
			break;
		case 51: // kernel log
			out.writeInt(OK);
			out.writeByteArray(gbk(""));
			break;
		case 49: // kernel option; 5 is the load log (1) or the transaction log (0)
			if (in.readInt() == 5) {
				loadLog = in.readInt() == 1;
			}
			out.writeInt(OK);
			break;
		case 52: { // card log application selection: the card's log entry (SFI, records), if it has one
			byte[] entry = app != null ? app.tags.get(loadLog ? "DF4D" : "9F4D") : null;
			out.writeInt(app != null ? OK : ERROR_FAILED);
			out.writeInt(entry != null ? 1 : 0);
			if (entry != null) {
				CardLogInfo log = new CardLogInfo();
				set(log, "aid", Arrays.copyOf(app.aid, 16));
				set(log, "aidLen", (byte) app.aid.length);
				set(log, "sfi", entry[0]);
				set(log, "logNum", entry[1] & 0xFF);
				out.writeByteArray(log.toBinary());
			}
			break;
		}
		case 53: { // card log format
			byte[] v = app != null ? app.tags.get(loadLog ? "DF4F" : "9F4F") : null;
			out.writeInt(v != null ? OK : ERROR_FAILED);
			out.writeByteArray(v);
			break;
		}
		case 54: { // a log record, read from the card: READ RECORD of the record number in the SFI
			int record = in.readInt();
			int sfi = in.readInt();
			byte[] r = card != null ? card.transmit(new byte[] { 0, (byte) 0xB2, (byte) record, (byte) (sfi << 3 | 4), 0 }) : new byte[0];
			boolean read = r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
			out.writeInt(read ? OK : ERROR_FAILED);
			out.writeByteArray(read ? Arrays.copyOf(r, r.length - 2) : null);
			break;
		}
		case 0xFF01: { // qPBOC: waits for a card on the contactless reader
			// marker, kind, kernel, log mode, terminal data, the AIDs and keys, then the amount
			in.createByteArray();
			in.readInt();
			in.readInt();
			in.readInt();
			in.createByteArray();
			for (int lists = 0; lists < 2; lists++) {
				for (int n = in.readInt(); n > 0; n--) {
					in.createByteArray();
				}
			}
			qpbocAmount = in.readInt();
			qpbocPkg = pkg;
			out.writeInt(OK);
			SmartCard card = device.tappedCard();
			if (card != null) {
				onTap(card);
			}
			break;
		}
		case 0xFF02: // abort qPBOC
			qpbocPkg = null;
			device.cancelEvents(0x601);
			out.writeInt(1);
			break;
		default:
			out.writeInt(ERROR_FAILED);
			break;
		}
	}

	private void selectApplication(Parcel out) {
		SmartCard card = device.insertedCard();
		if (card == null) {
			card = device.tappedCard();
		}
		app = null;
		this.card = card;
		EmvApp candidate = card != null ? card.getEmv() : null;
		for (int i = 0; candidate != null && i < aids.size(); i++) {
			byte[] aid = aids.get(i);
			boolean partial = aidPartial.get(i) == 1;
			if (Arrays.equals(aid, candidate.aid) || (partial && aid.length < candidate.aid.length
					&& Arrays.equals(aid, Arrays.copyOf(candidate.aid, aid.length)))) {
				app = candidate;
				break;
			}
		}
		if (app == null) {
			out.writeInt(ERROR_FAILED);
			out.writeInt(0);
			return;
		}
		tvr = new byte[5];
		tsi = new byte[2];
		ac = new byte[8];
		cid = 0;
		arc = new byte[0];
		cvmResults = Hex.decode("3F0000");
		pinAsked = false;
		amount = 0;
		CandidateAppInfo info = new CandidateAppInfo();
		info.setAID(app.aid);
		info.setAppLabel(gbk(app.label));
		info.setAPN(gbk(app.label));
		out.writeInt(OK);
		out.writeInt(1);
		out.writeByteArray(info.toBinary());
	}

	private void startTransaction(byte[] startAppData) {
		if (startAppData == null) {
			return;
		}
		StartAppData s = new StartAppData();
		s.fromBinary(startAppData);
		Object a = field(s, "authAmount");
		amount = a instanceof Integer ? (Integer) a : 0;
	}

	private int verifyCardholder() {
		byte[] cvm = app != null ? app.tags.get("8E") : null;
		// A CVM list: amount X (4), amount Y (4), then rules of 2 bytes; code 2 is online PIN.
		if (cvm != null && cvm.length >= 10 && (cvm[8] & 0x3F) == 0x02) {
			if (!pinAsked) {
				pinAsked = true;
				return 1;
			}
			cvmResults = new byte[] { cvm[8], cvm[9], 0x00 };
		}
		tsi[0] |= 0x40;
		return OK;
	}

	private int generateAc(int kind) {
		if (app == null) {
			return ERROR_FAILED;
		}
		app.atc++;
		random.nextBytes(un);
		cid = (byte) (kind == AC_ARQC ? 0x80 : (kind == AC_TC ? 0x40 : 0x00));
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(amountBcd());
			md.update(un);
			md.update(atc());
			md.update(pan());
			md.update(cid);
			ac = Arrays.copyOf(md.digest(), 8);
		} catch (Exception e) {
			return ERROR_FAILED;
		}
		tsi[0] |= 0x20;
		return kind;
	}

	private byte[] atc() {
		return new byte[] { (byte) (app.atc >> 8), (byte) app.atc };
	}

	private byte[] pan() {
		String p = app.pan.length() % 2 == 0 ? app.pan : app.pan + "F";
		return Hex.decode(p);
	}

	private byte[] amountBcd() {
		byte[] t = terminal.get("9F02");
		return t != null ? t : Hex.decode(String.format("%012d", amount));
	}

	private byte[] track2() {
		byte[] t = app.tags.get("57");
		if (t != null) {
			return t;
		}
		String s = app.pan + "D" + app.expiry.substring(0, 4);
		return Hex.decode(s.length() % 2 == 0 ? s : s + "F");
	}

	private byte[] issuerData() {
		byte[] t = app.tags.get("9F10");
		return t != null ? t : new byte[] { 0x07, 0x01, 0x01, cid, 0x03, 0x00, 0x00, 0x00 };
	}

	private byte[] aip() {
		byte[] t = app.tags.get("82");
		return t != null ? t : new byte[2];
	}

	/** [len][PAN BCD, F-padded][len][sequence number][len][expiry YYMMDD] */
	private byte[] appData() {
		byte[] pan = pan();
		byte[] sn = Hex.decode(app.panSeq);
		byte[] exp = Hex.decode(app.expiry);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(pan.length);
		o.write(pan, 0, pan.length);
		o.write(sn.length);
		o.write(sn, 0, sn.length);
		o.write(exp.length);
		o.write(exp, 0, exp.length);
		return o.toByteArray();
	}

	private byte[] fci() {
		ByteArrayOutputStream a5 = new ByteArrayOutputStream();
		byte[] label = Tlv.encode("50", gbk(app.label));
		a5.write(label, 0, label.length);
		for (String t : new String[] { "87", "9F38", "5F2D", "BF0C" }) {
			if (app.tags.containsKey(t)) {
				byte[] v = Tlv.encode(t, app.tags.get(t));
				a5.write(v, 0, v.length);
			}
		}
		byte[] df = Tlv.encode("84", app.aid);
		byte[] prop = Tlv.encode("A5", a5.toByteArray());
		byte[] body = new byte[df.length + prop.length];
		System.arraycopy(df, 0, body, 0, df.length);
		System.arraycopy(prop, 0, body, df.length, prop.length);
		return Tlv.encode("6F", body);
	}

	/** A data object of the card or of the transaction, else of the terminal; null if none. */
	private byte[] tag(String t) {
		if (app != null) {
			if (app.tags.containsKey(t) && !"9F36".equals(t)) {
				return app.tags.get(t);
			}
			if ("4F".equals(t) || "84".equals(t) || "9F06".equals(t)) return app.aid;
			if ("50".equals(t) || "9F12".equals(t)) return gbk(app.label);
			if ("5A".equals(t)) return pan();
			if ("5F34".equals(t)) return Hex.decode(app.panSeq);
			if ("5F24".equals(t)) return Hex.decode(app.expiry);
			if ("57".equals(t)) return track2();
			if ("82".equals(t)) return aip();
			if ("9F36".equals(t)) return atc();
			if ("9F26".equals(t)) return ac.clone();
			if ("9F27".equals(t)) return new byte[] { cid };
			if ("9F10".equals(t)) return issuerData();
			if ("95".equals(t)) return tvr.clone();
			if ("9B".equals(t)) return tsi.clone();
			if ("9F37".equals(t)) return un.clone();
			if ("9F34".equals(t)) return cvmResults.clone();
			if ("8A".equals(t) && arc.length > 0) return arc.clone();
			if ("9F02".equals(t)) return amountBcd();
		}
		return terminal.get(t);
	}

	private byte[] transData() {
		TransData d = new TransData();
		if (app == null) {
			return d.toBinary();
		}
		byte[] iad = issuerData();
		set(d, "tsi", tsi.clone());
		set(d, "tvr", tvr.clone());
		set(d, "arc", Arrays.copyOf(arc, 2));
		set(d, "arcLen", (byte) arc.length);
		set(d, "ac", ac.clone());
		set(d, "cid", cid);
		set(d, "cidFlag", (byte) 1);
		set(d, "issAppDt", Arrays.copyOf(iad, 32));
		set(d, "issAppDtLen", (byte) iad.length);
		set(d, "unpreNumber", un.clone());
		set(d, "atc", atc());
		set(d, "aip", aip());
		set(d, "cvmr", cvmResults.clone());
		return d.toBinary();
	}

	/** Sets a member of an SDK data class, which has getters only for what the kernel fills. */
	private static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] gbk(String s) {
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
