package com.landicorp.android.hoststub;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the acquirer host, the bank's server that the terminal sends every online message to.
 * That server can't be had here: this is a small TCP server on 127.0.0.1 (a free port) that answers
 * the app's ISO8583 messages for real. The app is pointed at it through its own settings: the
 * terminal parameter file's host keys 01000062/01000063 (IP/port), or host.ip/host.port in the
 * communication settings; never at an address the code names.
 *
 * Frame: 2-byte big-endian length, the 11-byte header (TPDU, "603200", app version), the message
 * packed and unpacked with the app's own layout (config/packet8583.xml, ISO8583Config). The reply
 * swaps the TPDU's addresses and asks of the terminal what {@link #require} holds (low nibble of
 * header byte 7; 0 asks nothing, 5 the IC parameter download).
 *
 * Messages, told apart by MTI, field 3 (first 2 digits), field 60.1 (chars 0-1) and 60.3 (chars 8-10):
 * - 0800, 60.3 001/003/004: sign-on; fresh PIN, MAC (and, for 004, track) keys under the master key
 *   the run gives, each with its check value, in field 62; field 60 echoed.
 * - 0800, 60.3 360: magstripe parameters (stubs/host/params.txt) in field 62.
 * - 0820, 60.3 372/382: CA public key / IC parameter query, field 62 "1nn" (nn = entries had so far):
 *   field 62 = '0' none, '1' complete, '2' more, then the keys' 9F06/9F22/DF05 or the AIDs' 9F06.
 * - 0800 with field 62 = TLVs from 9F06 (and 9F22): that AID's or CA key's full TLVs after '1'
 *   (stubs/host/aid.txt, capk.txt); '0' if unknown. Field 62 = 3 digits n: card BINs of chunk n
 *   (stubs/host/cardbin.txt), as '1'|'2' (last|more) + n + LL BIN ...; echo test 301, sign-off
 *   002, POS status upload 362, download ends 371/381/397, signature upload 800: 00. A request it
 *   can't read: 96.
 * - 0200/0220 processing 00: sale, offline sale; with 60.1 20/24 a pre-authorisation completion,
 *   whose original (by field 38, else trace in field 61) must exist. 0100 processing 03: pre-auth.
 * - 0200/0100 processing 20: void of the original whose trace is field 61[6..12] in the open batch,
 *   not voided yet (25 unknown, 12 already voided). 0220 processing 20: refund of the original with
 *   reference number field 37 (25 unknown, 13 amount over what is left of it).
 * - processing 31: balance, field 54 = opening balance - debits + credits of that card; with 60.1
 *   03, 联盟积分查询, the card's points left (as a points sale's field 54 gives them).
 * - processing 30 with 60.1 48/49: the magnetic-card recharge query; field 62 = the most a card
 *   may be loaded with (the run gives it, setRechargeMax), its 12 digits' ASCII in hex.
 * - A sale (processing 00) whose field 60.6 (char 13) is 1, the terminal taking partial approval,
 *   for more than the card holds while it holds something: approved for what it holds, answer 10
 *   with that amount in field 4.
 * - A sale with 60.1 22 and field 62 = terms 2 + project 30 + pay way 1, 分期付款消费: field 62 = first
 *   payment 12 (the amount over the terms, the remainder in the first, plus the first term's fee),
 *   currency 3, the fee 12 (the amount times the rate the run sets, setInstallmentFeeRate), bonus
 *   points 12 (a point a yuan, in hundredths), the pay way 1, and for a pay way but 0 the first and
 *   each term's fee 12 (the fee over the terms, the remainder in the first). With field 62 = points
 *   kind 1|2 + product code, 积分消费: field 62 = points used 10 (what the card holds, setPoints, up
 *   to the amount, a point a yuan), the amount left to pay 12, the points left 10, also in field 54;
 *   field 62's ASCII in hex. A void gives the points back. A field 62 of 11 digits starting with 1 is
 *   预约消费's phone number: no points fields, no points taken.
 * - 0400: reversal of the approved request with that trace in the open batch (25 if none).
 * - 0500: settlement, field 48 totals (debit amount 12 + count 3, credit amount 12 + count 3, '0')
 *   domestic then foreign, compared with its own (voided sales among the debits, as the terminal
 *   counts them); char 30 / 61 answer '1' balanced, '2' not. The batch is closed.
 * - Offline upload (0220 with 60.1 30, 0320 with 60.3 000) and batch upload (0320, 60.3 201-206;
 *   201 carries up to 8 records in field 48: count, then kind 2, trace 6, PAN 20, amount 12): a
 *   record of that batch and trace it holds must have the same card (14 if not) and amount (13);
 *   one it doesn't hold goes into the journal as what it carries (a refund, 60.1 25/27, a credit;
 *   an IC offline decline, 60.4 present, in no total), so the settlement totals count it. 60.3
 *   202/207, the batch upload's end: 00.
 * - 0620, script result: 00 for an approved request with the reference number in field 37, else 25.
 * - Any other message: 40, a function it doesn't serve.
 * Every request with field 64 has its ECB MAC checked with the MAC key (A0 if wrong) and its
 * response MACed; field 52 is decrypted with the PIN key and compared with the card's PIN the run
 * gives (55 if wrong). 52 or 64 before any sign-on: 77. Approved money answers carry 37, 38 it
 * issues, 44, 15, 49 and 63 "CUP" (all cards domestic).
 */
public class AcquirerHost {
	private static final Charset GBK = Charset.forName("GBK");
	private static final String[] UNIONPAY = {"UNIONPAY", "POS"};

	private final byte[] masterKey;
	private final String pin;
	private final File dataDir;
	private final String acquirerId = "48020000";
	/** the answer to a message it doesn't serve: function not supported */
	private static final String REFUSED = "40";
	private final SecureRandom random = new SecureRandom();
	private final PacketFactory factory = new PacketFactory() {
	};
	private final List<Txn> journal = new ArrayList<Txn>();
	private long openingBalance;
	private long rechargeMax;
	private long installmentFeeRate;
	private final Map<String, Long> cardPoints = new HashMap<String, Long>();
	private byte[] pinKey;
	private byte[] macKey;
	private byte[] trackKey;
	private int lastRef;
	private int lastAuth;
	private ServerSocket server;
	/** the processing requirement (header byte 7, low nibble) put in each answer while set */
	public volatile int require;

	/** one approved request */
	static class Txn {
		String mti, proc, type, pan, trace, batch, ref, auth;
		long amount;
		long refunded;
		/** the points a points sale took from the card */
		long points;
		boolean voided;
		boolean settled;
		Txn original;
	}

	/**
	 * @param masterKeyHex the terminal master key that the run loads into the terminal
	 * @param pin the card's PIN
	 * @param projectDir the project folder (packet layout under src/main/assets/config, data files
	 *            under stubs/host)
	 */
	public AcquirerHost(String masterKeyHex, String pin, File projectDir) {
		this.masterKey = BytesUtil.hexString2Bytes(masterKeyHex);
		this.pin = pin;
		this.dataDir = new File(projectDir, "stubs/host");
		final File assets = new File(projectDir, "src/main/assets/config");
		FileOpenHelper config = new FileOpenHelper() {
			public InputStream openInputFile(String name) {
				return openRelativeInputFile(null, name);
			}
			public boolean isRelative(String name) {
				return true;
			}
			public InputStream openRelativeInputFile(String base, String rel) {
				try {
					return new FileInputStream(new File(assets, rel));
				} catch (IOException e) {
					return null;
				}
			}
			public List<String> listDir(String base, String rel) {
				return null;
			}
		};
		factory.addConfig(new ISO8583ConfigLoader().load(null, "packet8583.xml", config));
		factory.addConfig(new ISO8583ConfigLoader().load(null, "packet8583_sign.xml", config));
	}

	/** what every card holds before this run's transactions, in cents */
	public void setOpeningBalance(long cents) {
		openingBalance = cents;
	}

	/** the most a magnetic card's account may be loaded with at once, in cents */
	public void setRechargeMax(long cents) {
		rechargeMax = cents;
	}

	/** the instalment fee, in hundredths of a percent of the amount */
	public void setInstallmentFeeRate(long rate) {
		installmentFeeRate = rate;
	}

	/** the points a card holds before this run's points sales, in hundredths as the receipt prints them */
	public void setPoints(String pan, long points) {
		cardPoints.put(pan, points);
	}

	/** listens on 127.0.0.1, a free port, and returns the port */
	public synchronized int start() throws IOException {
		server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread t = new Thread("acquirer-host") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("acquirer-host-conn") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		if (server != null) {
			server.close();
		}
	}

	/** frames on one connection until the terminal closes it (keep_alive sends several) */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				byte[] reply = answer(frame);
				if (reply == null) {
					break;
				}
				out.write(new byte[] {(byte) (reply.length >> 8), (byte) reply.length});
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the terminal closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	ISO8583Packet packet(boolean response) {
		ISO8583Packet p = (ISO8583Packet) (response ? factory.createResponsePacket(null, null) : factory.createPacket(null, null));
		p.setApplicationName(UNIONPAY[0]);
		p.setArea(UNIONPAY[1]);
		return p;
	}

	/** a request's message in the app's layout, or else a signature upload's; null when neither reads it */
	ISO8583Packet request(byte[] body) {
		ISO8583Packet req = packet(false);
		if (!req.fromBinary(body)) {
			// a signature upload, whose field 62 is binary in its own layout
			req = packet(false);
			req.setArea("SIGN");
			if (!req.fromBinary(body)) {
				System.err.println("acquirer host: " + req.getError());
				return null;
			}
		}
		return req;
	}

	/** header + response for one framed request, or null when it can't be read */
	synchronized byte[] answer(byte[] frame) throws Exception {
		if (frame.length < 11) {
			return null;
		}
		byte[] body = Arrays.copyOfRange(frame, 11, frame.length);
		ISO8583Packet req = request(body);
		if (req == null) {
			return null;
		}
		ISO8583Packet resp = packet(true);
		String mti = req.getField(0);
		resp.setField(0, String.format("%04d", Integer.parseInt(mti) + 10));
		for (int f : new int[] {2, 3, 4, 11, 22, 25, 41, 42, 49, 60}) {
			if (req.getField(f) != null) {
				resp.setField(f, req.getField(f));
			}
		}
		Date now = new Date();
		resp.setField(12, new SimpleDateFormat("HHmmss").format(now));
		resp.setField(13, new SimpleDateFormat("MMdd").format(now));
		boolean mac = req.getField(64) != null;
		String code;
		try {
			code = process(req, resp, body, now);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = "96";	// a request it can't read: system malfunction
		}
		resp.setField(39, code);
		if (mac) {
			resp.setField(64, "0000000000000000");
		}
		byte[] out = resp.toBinary();
		if (out == null) {
			System.err.println("acquirer host: " + resp.getError());
			return null;
		}
		if (mac && macKey != null) {
			System.arraycopy(mac(out), 0, out, out.length - 8, 8);
		}
		byte[] header = Arrays.copyOf(frame, 11);
		header[1] = frame[3];
		header[2] = frame[4];
		header[3] = frame[1];
		header[4] = frame[2];
		header[7] = (byte) (header[7] & 0xF0 | require);
		return BytesUtil.merage(header, out);
	}

	private String process(ISO8583Packet req, ISO8583Packet resp, byte[] body, Date now) throws Exception {
		String mti = req.getField(0);
		String f60 = req.getField(60) == null ? "" : req.getField(60);
		String net = f60.length() >= 11 ? f60.substring(8, 11) : "";
		String proc = req.getField(3) == null ? "" : req.getField(3).substring(0, 2);
		if ("0800".equals(mti) && (net.equals("001") || net.equals("003") || net.equals("004"))) {
			return signOn(resp, net);
		}
		if ((req.getField(64) != null || req.getField(52) != null) && macKey == null) {
			return "77";
		}
		if (req.getField(64) != null && !Arrays.equals(mac(body), Arrays.copyOfRange(body, body.length - 8, body.length))) {
			return "A0";
		}
		String pan = pan(req);
		if (req.getField(52) != null && !pin.equals(clearPin(req.getField(52), pan))) {
			return "55";
		}
		if ("0800".equals(mti) || "0820".equals(mti)) {
			return download(req, resp, net);
		}
		if ("0500".equals(mti)) {
			return settle(req, resp);
		}
		if ("0400".equals(mti)) {
			Txn t = find(null, req.getField(11), null, false);
			if (t == null) {
				return "25";
			}
			journal.remove(t);
			if (credit(t)) {
				t.original.refunded -= t.amount;
			} else if ("20".equals(t.proc)) {
				t.original.voided = false;
			}
			return "00";
		}
		if ("0620".equals(mti)) {
			return req.getField(37) != null && find(req.getField(37), null, null, false) != null ? "00" : "25";
		}
		String batch = f60.length() >= 8 ? f60.substring(2, 8) : "";
		if ("0320".equals(mti) && net.matches("20[1-7]")) {
			return batchUpload(req, f60, net, batch, pan);
		}
		boolean upload = "000".equals(net) && ("0320".equals(mti) || "0220".equals(mti) && f60.startsWith("30"));
		if (!upload && !mti.equals("0100") && !mti.equals("0200") && !mti.equals("0220")) {
			return REFUSED;
		}
		Txn t = new Txn();
		t.mti = mti;
		t.proc = proc;
		t.type = f60.length() >= 2 ? f60.substring(0, 2) : "";
		t.pan = pan;
		t.trace = req.getField(11);
		t.batch = batch;
		t.amount = req.getField(4) == null ? 0 : Long.parseLong(req.getField(4));
		Txn held = upload ? held(batch, t.trace) : null;
		if (held != null) {
			return check(held, pan, t.amount);
		}
		if ("31".equals(proc) && "03".equals(t.type)) {
			resp.setField(54, String.format("1002156C%012d", pointsLeft(pan)));
			return "00";
		}
		if ("31".equals(proc)) {
			long balance = balance(pan);
			resp.setField(54, String.format("1002156%c%012d", balance < 0 ? 'D' : 'C', Math.abs(balance)));
			return "00";
		}
		if ("30".equals(proc) && ("48".equals(t.type) || "49".equals(t.type))) {
			resp.setField(62, BytesUtil.bytes2HexString(String.format("%012d", rechargeMax).getBytes(GBK)));
			return "00";
		}
		String code = "00";
		if ("20".equals(proc) && !"0220".equals(mti)) {
			String f61 = req.getField(61);
			t.original = f61 == null || f61.length() < 12 ? null : find(null, f61.substring(6, 12), null, true);
			if (t.original == null) {
				return "25";
			}
			if (t.original.voided) {
				return "12";
			}
			t.original.voided = true;
		} else if ("20".equals(proc)) {
			t.original = req.getField(37) == null ? null : find(req.getField(37), null, null, false);
			if (t.original == null || !debit(t.original)) {
				return "25";
			}
			if (t.amount > t.original.amount - t.original.refunded) {
				return "13";
			}
			t.original.refunded += t.amount;
		} else if ("00".equals(proc) && ("20".equals(t.type) || "24".equals(t.type))) {
			String f61 = req.getField(61);
			t.original = find(null, f61 == null || f61.length() < 12 ? null : f61.substring(6, 12), req.getField(38), false);
			if (t.original == null || !"03".equals(t.original.proc) || t.original.voided) {
				return "25";
			}
		} else if ("00".equals(proc) && f60.length() >= 14 && f60.charAt(13) == '1') {
			long balance = balance(pan);
			if (balance > 0 && balance < t.amount) {
				t.amount = balance;
				resp.setField(4, String.format("%012d", balance));
				code = "10";
			}
		} else if ("00".equals(proc) && "22".equals(t.type) && req.getField(62) != null) {
			installmentOrPoints(resp, t, req.getField(62));
		}
		t.ref = new SimpleDateFormat("HHmmss").format(now) + String.format("%06d", ++lastRef);
		t.auth = req.getField(38) != null ? req.getField(38) : String.format("%06d", ++lastAuth);
		journal.add(t);
		resp.setField(37, t.ref);
		resp.setField(38, t.auth);
		resp.setField(15, new SimpleDateFormat("MMdd").format(now));
		resp.setField(44, String.format("%-11s%-11s", pan == null ? "" : pan.substring(0, Math.min(8, pan.length())), acquirerId));
		resp.setField(49, "156");
		resp.setField(63, "CUP");
		return code;
	}

	/** what the card holds: the opening balance less its debits, plus its credits */
	private long balance(String pan) {
		long balance = openingBalance;
		for (Txn x : journal) {
			if (pan != null && pan.equals(x.pan)) {
				balance += credit(x) ? x.amount : debit(x) ? -x.amount : 0;
			}
		}
		return balance;
	}

	/** field 62 (and 54) of an approved 分期付款消费 or 积分消费, as the app's triggers read them */
	private void installmentOrPoints(ISO8583Packet resp, Txn t, String f62) {
		String text;
		if (f62.matches("\\d\\d.{30}\\d")) {
			int terms = Integer.parseInt(f62.substring(0, 2));
			char payWay = f62.charAt(32);
			long fee = (t.amount * installmentFeeRate + 5000) / 10000, eachFee = fee / terms;
			long firstFee = payWay == '0' ? fee : fee - eachFee * (terms - 1);
			text = String.format("%012d156%012d%012d%c", t.amount - t.amount / terms * (terms - 1) + firstFee, fee, t.amount, payWay)
					+ (payWay == '0' ? "" : String.format("%012d%012d", firstFee, eachFee));
		} else if (f62.matches("[12].*") && !f62.matches("1\\d{10}")) {
			long points = pointsLeft(t.pan);
			t.points = Math.min(points, t.amount);
			text = String.format("%010d%012d%010d", t.points, t.amount - t.points, points - t.points);
			resp.setField(54, String.format("1002156C%012d", points - t.points));
		} else {
			return;
		}
		resp.setField(62, BytesUtil.bytes2HexString(text.getBytes(GBK)));
	}

	/** the points the run gave the card, less those its points sales that are not voided took */
	private long pointsLeft(String pan) {
		long points = cardPoints.containsKey(pan) ? cardPoints.get(pan) : 0;
		for (Txn x : journal) {
			points -= pan != null && pan.equals(x.pan) && !x.voided ? x.points : 0;
		}
		return points;
	}

	/** counted in the debit total: sales, completions, offline sales */
	private static boolean debit(Txn t) {
		return "00".equals(t.proc) && !t.voided;
	}

	private static boolean credit(Txn t) {
		return "20".equals(t.proc) && "0220".equals(t.mti);
	}

	/** the journal's record of that batch and trace, or null */
	private Txn held(String batch, String trace) {
		for (Txn t : journal) {
			if (t.batch.equals(batch) && t.trace != null && t.trace.equals(trace)) {
				return t;
			}
		}
		return null;
	}

	/** an upload of a record it holds: the same card (14 if not) and amount (13 if not) */
	private static String check(Txn held, String pan, long amount) {
		if (pan != null && !pan.isEmpty() && !pan.equals(held.pan)) {
			return "14";
		}
		return amount == held.amount ? "00" : "13";
	}

	/** a batch upload's records, each checked against the one held or else journaled as it says */
	private String batchUpload(ISO8583Packet req, String f60, String net, String batch, String pan) {
		if ("202".equals(net) || "207".equals(net)) {
			return "00";
		}
		List<String[]> records = new ArrayList<String[]>();	// trace, PAN, amount
		if ("201".equals(net)) {
			String f48 = req.getField(48);
			for (int i = 0; i < Integer.parseInt(f48.substring(0, 2), 16); i++) {
				String d = f48.substring(2 + i * 40, 42 + i * 40);
				records.add(new String[] {d.substring(2, 8), d.substring(8, 28).replaceFirst("^0+", ""), d.substring(28)});
			}
		} else {
			records.add(new String[] {req.getField(11), pan, req.getField(4)});
		}
		boolean credit = f60.startsWith("25") || f60.startsWith("27");
		boolean declined = f60.startsWith("00") && f60.length() > 11;
		for (String[] r : records) {
			Txn held = held(batch, r[0]);
			if (held != null) {
				String code = check(held, r[1], Long.parseLong(r[2]));
				if (!"00".equals(code)) {
					return code;
				}
			} else if (!declined) {
				Txn t = new Txn();
				t.mti = credit ? "0220" : "0320";
				t.proc = credit ? "20" : "00";
				t.type = f60.substring(0, 2);
				t.batch = batch;
				t.trace = r[0];
				t.pan = r[1];
				t.amount = Long.parseLong(r[2]);
				journal.add(t);
			}
		}
		return "00";
	}

	/** the approved, unsettled request with that reference, trace or auth number */
	private Txn find(String ref, String trace, String auth, boolean notVoid) {
		for (int i = journal.size() - 1; i >= 0; i--) {
			Txn t = journal.get(i);
			if (t.settled && ref == null || notVoid && "20".equals(t.proc)) {
				continue;
			}
			if (ref != null && ref.equals(t.ref) || trace != null && trace.equals(t.trace) || auth != null && auth.equals(t.auth)) {
				return t;
			}
		}
		return null;
	}

	private String signOn(ISO8583Packet resp, String type) throws Exception {
		int len = "001".equals(type) ? 8 : 16;
		pinKey = randomKey(len);
		macKey = randomKey(8);
		trackKey = "004".equals(type) ? randomKey(16) : null;
		byte[] f62 = BytesUtil.merage(crypt(Cipher.ENCRYPT_MODE, masterKey, pinKey), kcv(pinKey));
		byte[] mak = crypt(Cipher.ENCRYPT_MODE, masterKey, macKey);
		f62 = BytesUtil.merage(f62, len == 8 ? mak : BytesUtil.merage(mak, new byte[8]));
		f62 = BytesUtil.merage(f62, kcv(macKey));
		if (trackKey != null) {
			f62 = BytesUtil.merage(BytesUtil.merage(f62, crypt(Cipher.ENCRYPT_MODE, masterKey, trackKey)), kcv(trackKey));
		}
		resp.setField(62, BytesUtil.bytes2HexString(f62));
		return "00";
	}

	private byte[] randomKey(int len) {
		byte[] k = new byte[len];
		random.nextBytes(k);
		return k;
	}

	private static byte[] kcv(byte[] key) throws Exception {
		return Arrays.copyOf(crypt(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** DES for an 8-byte key, TDEA (ECB) for 16 or 24 */
	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		boolean des = key.length == 8;
		byte[] k = key.length == 16 ? BytesUtil.merage(key, Arrays.copyOf(key, 8)) : key;
		Cipher c = Cipher.getInstance(des ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, des ? "DES" : "DESede"));
		return c.doFinal(data);
	}

	/** the ECB MAC over a message whose last 8 bytes are the MAC slot */
	byte[] mac(byte[] message) throws Exception {
		byte[] x = new byte[8];
		for (int i = 0; i < message.length - 8; i++) {
			x[i & 7] ^= message[i];
		}
		String hex = BytesUtil.bytes2HexString(x);
		byte[] left = crypt(Cipher.ENCRYPT_MODE, macKey, hex.substring(0, 8).getBytes(GBK));
		byte[] right = hex.substring(8).getBytes(GBK);
		for (int i = 0; i < 8; i++) {
			left[i] ^= right[i];
		}
		return BytesUtil.bytes2HexString(crypt(Cipher.ENCRYPT_MODE, macKey, left)).substring(0, 8).getBytes(GBK);
	}

	/** field 2, else the PAN of track 2 (field 35), decrypted first when field 53 says so */
	private String pan(ISO8583Packet req) throws Exception {
		if (req.getField(2) != null) {
			return req.getField(2);
		}
		String track = req.getField(35);
		if (track == null) {
			return null;
		}
		String f53 = req.getField(53);
		if (f53 != null && f53.length() > 2 && f53.charAt(2) == '1' && trackKey != null && track.length() >= 18) {
			int end = (track.length() + 1) / 2 * 2 - 2;
			byte[] plain = crypt(Cipher.DECRYPT_MODE, trackKey, BytesUtil.hexString2Bytes(track.substring(end - 16, end)));
			track = track.substring(0, end - 16) + BytesUtil.bytes2HexString(plain) + track.substring(end);
		}
		int sep = track.toUpperCase().indexOf('D');
		return sep < 0 ? track : track.substring(0, sep);
	}

	/** the PIN in an ISO 9564 format 0 block (field 52, hex) under the PIN key */
	private String clearPin(String f52, String pan) throws Exception {
		byte[] block = crypt(Cipher.DECRYPT_MODE, pinKey, BytesUtil.hexString2Bytes(f52));
		if (pan != null && pan.length() > 1) {
			String digits = "0000000000000000" + pan.substring(0, pan.length() - 1);
			byte[] p = BytesUtil.hexString2Bytes("0000" + digits.substring(digits.length() - 12));
			for (int i = 0; i < 8; i++) {
				block[i] ^= p[i];
			}
		}
		String hex = BytesUtil.bytes2HexString(block);
		int n = Integer.parseInt(hex.substring(0, 2), 16);
		return n > 14 ? null : hex.substring(2, 2 + n);
	}

	/** field 48 of the request with the host's own verdict at chars 30 and 61 */
	private String settle(ISO8583Packet req, ISO8583Packet resp) {
		String batch = req.getField(60) != null && req.getField(60).length() >= 8 ? req.getField(60).substring(2, 8) : "";
		long debit = 0, credit = 0;
		int debits = 0, credits = 0;
		for (Txn t : journal) {
			if (t.settled || !t.batch.equals(batch)) {
				continue;
			}
			// a voided sale stays in the terminal's settlement totals (its void is in none), so here too
			if (debit(t) || "00".equals(t.proc) && t.voided) {
				debit += t.amount;
				debits++;
			} else if (credit(t)) {
				credit += t.amount;
				credits++;
			}
			t.settled = true;
		}
		String own = String.format("%012d%03d%012d%03d", debit, debits, credit, credits);
		String f48 = req.getField(48);
		if (f48 == null || f48.length() < 62) {
			return "30";
		}
		String zero = String.format("%030d", 0);
		resp.setField(48, f48.substring(0, 30) + (f48.substring(0, 30).equals(own) ? '1' : '2')
				+ f48.substring(31, 61) + (f48.substring(31, 61).equals(zero) ? '1' : '2') + f48.substring(62));
		return "00";
	}

	/** downloads, their queries and ends, echo test, status upload, sign-off */
	private String download(ISO8583Packet req, ISO8583Packet resp, String net) throws Exception {
		String f62 = req.getField(62);
		if ("360".equals(net)) {
			StringBuilder hex = new StringBuilder();
			for (String line : lines("params.txt")) {
				String tag = line.substring(0, 2);
				String value = line.substring(3);
				byte[] v = value.startsWith("#") ? BytesUtil.hexString2Bytes(value.substring(1)) : value.getBytes(GBK);
				int width = "22".equals(tag) ? 40 : tag.compareTo("14") >= 0 && tag.compareTo("17") <= 0 ? 14 : 0;
				if (width > v.length) {	// merchant name and phone numbers, padded with spaces
					byte[] padded = new byte[width];
					Arrays.fill(padded, (byte) ' ');
					System.arraycopy(v, 0, padded, 0, v.length);
					v = padded;
				}
				hex.append(BytesUtil.bytes2HexString(tag.getBytes(GBK))).append(BytesUtil.bytes2HexString(v));
			}
			resp.setField(62, hex.toString());
		} else if ("0820".equals(req.getField(0)) && ("372".equals(net) || "382".equals(net))) {
			boolean keys = "372".equals(net);
			List<String> entries = lines(keys ? "capk.txt" : "aid.txt");
			int from = f62 == null || f62.length() < 3 ? 0 : Integer.parseInt(f62.substring(1, 3));
			StringBuilder hex = new StringBuilder();
			int i = from;
			for (; i < entries.size() && hex.length() < 600; i++) {
				for (String tag : keys ? new String[] {"9F06", "9F22", "DF05"} : new String[] {"9F06"}) {
					hex.append(tlv(entries.get(i), tag));
				}
			}
			char state = from >= entries.size() ? '0' : i < entries.size() ? '2' : '1';
			resp.setField(62, Integer.toHexString(state) + hex);
		} else if ("396".equals(net) && f62 != null && f62.matches("\\d{3}")) {
			List<String> bins = lines("cardbin.txt");
			int chunk = Integer.parseInt(f62);
			StringBuilder text = new StringBuilder(chunk * 20 + 20 < bins.size() ? "2" : "1").append(f62);
			for (int i = chunk * 20; i < bins.size() && i < chunk * 20 + 20; i++) {
				text.append(String.format("%02d", bins.get(i).length())).append(bins.get(i));
			}
			resp.setField(62, BytesUtil.bytes2HexString(text.toString().getBytes(GBK)));
		} else if (("370".equals(net) || "380".equals(net)) && f62 != null && f62.length() > 4) {
			String id = f62.toUpperCase().startsWith("9F06") ? f62 : BytesUtil.bytes2HexString(f62.getBytes(GBK));
			boolean key = !tlv(id, "9F22").isEmpty();
			String found = null;
			for (String e : lines(key ? "capk.txt" : "aid.txt")) {
				if (tlv(e, "9F06").equals(tlv(id, "9F06")) && tlv(e, "9F22").equals(tlv(id, "9F22"))) {
					found = e;
				}
			}
			resp.setField(62, found == null ? "30" : "31" + found);
		} else if (!net.matches("301|002|362|371|381|397|800")) {
			return REFUSED;
		}
		return "00";
	}

	/** the whole TLV (tag, length, value) of that tag in hex TLVs, or "" */
	static String tlv(String hex, String tag) {
		int i = 0;
		while (i + 4 <= hex.length()) {
			int tagLen = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			int l = i + tagLen;
			int len = Integer.parseInt(hex.substring(l, l + 2), 16);
			int lenLen = 2;
			if (len > 0x80) {
				lenLen += (len & 0x7F) * 2;
				len = Integer.parseInt(hex.substring(l + 2, l + lenLen), 16);
			}
			int end = l + lenLen + len * 2;
			if (hex.substring(i, i + tagLen).equalsIgnoreCase(tag)) {
				return hex.substring(i, Math.min(end, hex.length())).toUpperCase();
			}
			i = end;
		}
		return "";
	}

	/** the lines of a data file in stubs/host, without blank lines and ';' comments */
	private List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), GBK)) {
			if (!line.trim().isEmpty() && !line.startsWith(";")) {
				out.add(line);
			}
		}
		return out;
	}
}
