package com.landicorp.android.hoststub;

import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The acquirer host stand-in as the management tests need it: it notes each request it gets
 * (MTI, and field 60.3 when there is one) and can be told to misbehave as a real host does:
 * refuse the sign-on or another request, find the settlement unbalanced, or take a request in and
 * never answer it.
 */
public class TestHost extends AcquirerHost {
	/** "0200/22" style notes of the requests got, in order */
	public final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	/** when set, the code that a sign-on is answered with */
	public volatile String signOnCode;
	/** when set, a settlement is answered as unbalanced at home (char 30 of field 48 = 2) */
	public volatile boolean unbalanced;
	/** requests with this MTI are taken in and processed, but their answer never goes out */
	public volatile String silent;
	/** when set, the request of this note ("0800/381" style) is answered with code 96 */
	public volatile String declined;

	public TestHost(String masterKeyHex, String pin) {
		super(masterKeyHex, pin, new File("."));
	}

	@Override
	synchronized byte[] answer(byte[] frame) throws Exception {
		ISO8583Packet req = frame.length < 11 ? null : request(Arrays.copyOfRange(frame, 11, frame.length));
		if (req == null) {
			return null;
		}
		String mti = req.getField(0);
		String f60 = req.getField(60);
		String net = f60 != null && f60.length() >= 11 ? f60.substring(8, 11) : "";
		got.add(mti + "/" + net);
		byte[] reply = super.answer(frame);
		if (reply == null || mti.equals(silent)) {
			return null;
		}
		boolean signOn = "0800".equals(mti) && net.matches("00[134]");
		boolean decline = (mti + "/" + net).equals(declined);
		if (signOn && signOnCode != null || decline || "0500".equals(mti) && unbalanced) {
			ISO8583Packet resp = packet(true);
			resp.fromBinary(Arrays.copyOfRange(reply, 11, reply.length));
			if (decline) {
				resp.setField(39, "96");
			} else if (signOn) {
				resp.setField(39, signOnCode);
			} else {
				String f48 = resp.getField(48);
				resp.setField(48, f48.substring(0, 30) + "2" + f48.substring(31));
			}
			byte[] body = resp.toBinary();
			if (resp.getField(64) != null) {
				// the host's own MAC over the changed answer
				System.arraycopy(mac(body), 0, body, body.length - 8, 8);
			}
			reply = Arrays.copyOf(reply, 11 + body.length);
			System.arraycopy(body, 0, reply, 11, body.length);
		}
		return reply;
	}
}
