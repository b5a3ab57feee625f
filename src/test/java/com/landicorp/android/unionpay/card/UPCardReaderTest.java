package com.landicorp.android.unionpay.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A UnionPay mobile-chip card held to the contactless reader of the device stand-in: the reader
 * selects the application found in the PPSE, sends GPO and reads the AFL's records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPCardReaderTest {

	private static final String AID = "A000000333010101";
	private static final String TRACK2 = "6222021234567890123D3012201000000000";

	private final TerminalDevice device = TerminalDevice.getInstance();

	@Before
	public void login() throws Exception {
		device.reset();
		DeviceService.login(RuntimeEnvironment.getApplication());
	}

	@After
	public void logout() {
		DeviceService.logout();
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private List<String> read(SmartCard card) throws Exception {
		device.tap(card);
		final List<String> got = new ArrayList<String>();
		RFCpuCardDriver driver = (RFCpuCardDriver) RFCardReader.getInstance().getDriver("CPU");
		new UPCardReader(driver) {
			@Override
			protected void onDataReaded(String pan, String track2, String track3, String expiredDate,
					TLVDataList tlvDatalist) {
				got.add(pan + "|" + track2 + "|" + track3 + "|" + expiredDate + "|" + tlvDatalist.size());
			}

			@Override
			protected void onServiceCrash() {
				got.add("crash");
			}

			@Override
			public void onFail(int errorCode) {
				got.add("fail " + Integer.toHexString(errorCode));
			}
		}.startRead();
		long end = System.currentTimeMillis() + 3000;
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return got;
	}

	@Test
	public void readsPanTrackAndExpiryThroughPpseGpoAndRecords() throws Exception {
		String ppse = tlv("6F", tlv("84", BytesUtil.bytes2HexString("2PAY.SYS.DDF01".getBytes()))
				+ tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01")))));
		SmartCard card = new SmartCard(new byte[] { 0x3B })
				.respond("00A404000E325041592E5359532E4444463031", ppse + "9000")
				.respond("00A4040008" + AID, tlv("6F", tlv("84", AID) + tlv("A5", tlv("9F38", "9F66049F0206"))) + "9000")
				.respond("80A80000", tlv("77", tlv("82", "7C00") + tlv("94", "08010100")) + "9000")
				.respond("00B2010C", tlv("70", tlv("57", TRACK2) + tlv("5A", "6222021234567890123F")
						+ tlv("5F24", "301231")) + "9000");

		List<String> got = read(card);
		assertEquals("[6222021234567890123|" + TRACK2 + "|null|3012|5]", got.toString());

		// A card without the application ends the read with its status word.
		got = read(new SmartCard(new byte[] { 0x3B }).respond("00A40400", "6A82"));
		assertEquals(1, got.size());
		assertTrue(got.toString(), got.get(0).equals("fail 6a82"));
	}
}
