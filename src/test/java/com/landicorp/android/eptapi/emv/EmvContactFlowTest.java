package com.landicorp.android.eptapi.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.landicorp.android.devicestub.EmvApp;
import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The EMV L2 calls of a contact sale through the SDK's EMVL2, against the presented card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmvContactFlowTest {

	@After
	public void logout() {
		DeviceService.logout();
	}

	@Test
	public void contactSaleSelectsReadsAndGoesOnline() throws Exception {
		TerminalDevice device = TerminalDevice.getInstance();
		device.reset();
		DeviceService.login(RuntimeEnvironment.getApplication());
		device.insert(new SmartCard(BytesUtil.hexString2Bytes("3B6800000073C84013009000"))
				.emv(new EmvApp("A000000333010101", "PBOC DEBIT", "6222021234567890123", "01", "491231")));
		EMVL2 emv = EMVL2.getInstance();
		emv.setAidListItem(BytesUtil.hexString2Bytes("A000000333010102"), 0);
		List<CandidateAppInfo> apps = new ArrayList<CandidateAppInfo>();
		// no loaded AID matches the card's
		assertFalse(0 == emv.startAppSelection(new CardTypeInfo(), 0, apps));
		emv.setAidListItem(BytesUtil.hexString2Bytes("A000000333"), 1);
		assertEquals(0, emv.startAppSelection(new CardTypeInfo(), 0, apps));
		assertEquals(1, apps.size());
		assertEquals("A000000333010101", BytesUtil.bytes2HexString(apps.get(0).getAID()));

		BytesBuffer fci = new BytesBuffer();
		assertEquals(0, emv.finalSelect(1, new ArrayList<CandidateAppInfo>(), fci));
		BytesBuffer appData = new BytesBuffer();
		assertEquals(0, emv.readAppData(appData));
		assertEquals("0A6222021234567890123F010103491231", appData.toHexString());

		assertEquals(0, emv.setData(BytesUtil.hexString2Bytes("9F0206000000001234")));
		TransData arqc = new TransData();
		assertEquals(2, emv.actionAnalysis(0, arqc));
		assertEquals((byte) 0x80, arqc.getCID());
		BytesBuffer ac = new BytesBuffer();
		assertEquals(0, emv.getAppData("9F26", ac));
		assertArrayEquals(arqc.getAC(), ac.getData());

		TransData tc = new TransData();
		assertEquals(0, emv.onlineDataProcess(BytesUtil.hexString2Bytes("8A023030"), tc));
		assertEquals((byte) 0x40, tc.getCID());
		assertArrayEquals(new byte[] { '0', '0' }, tc.getARC());
		assertFalse(Arrays.equals(arqc.getAC(), tc.getAC()));
		TransData declined = new TransData();
		assertEquals(1, emv.onlineDataProcess(BytesUtil.hexString2Bytes("8A023035"), declined));
		assertEquals((byte) 0x00, declined.getCID());
	}
}
