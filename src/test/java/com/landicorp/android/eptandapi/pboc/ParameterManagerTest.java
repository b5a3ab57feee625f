/*
 * Checks the AID and card BIN stores. An AID lookup picks an exact entry before a prefix entry,
 * and a BIN matches the start of a PAN. Both managers are singletons, so each test points them at
 * a fresh temporary file and empties them first.
 */
package com.landicorp.android.eptandapi.pboc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The terminal's EMV parameter stores: lookup by AID and by card BIN.
 */
public class ParameterManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an AID entry from hex. partSelect 1 lets the entry match longer AIDs that begin with
	 * it, as the second lookup below shows.
	 */
	private static AidParameter aid(String hex, int partSelect) {
		AidParameter p = new AidParameter();
		p.setAID(BytesUtil.hexString2Bytes(hex));
		p.setPartSelect((byte) partSelect);
		return p;
	}

	@Test
	public void aidLookupPrefersExactOverPartialMatch() throws Exception {
		AidParameterManager aids = AidParameterManager.getInstance();
		aids.init(tmp.newFile("aid.dat").getPath());
		aids.deleteAll();
		AidParameter partial = aid("A000000333", 1);
		AidParameter exact = aid("A000000333010101", 0);
		aids.add(partial);
		aids.add(exact);

		assertSame(exact, aids.find(BytesUtil.hexString2Bytes("A000000333010101")));
		// A000000333010102 equals no entry but starts with A000000333, whose entry allows partial
		// selection, so that entry is found.
		assertSame(partial, aids.find(BytesUtil.hexString2Bytes("A000000333010102")));
		assertNull(aids.find(BytesUtil.hexString2Bytes("A000000004")));
	}

	@Test
	public void cardBinMatchesPanPrefix() throws Exception {
		CardBinManager bins = CardBinManager.getInstance();
		bins.init(tmp.newFile("cardbin.dat").getPath());
		bins.deleteAll();
		assertFalse(bins.hasCard("6225881234567890"));
		bins.add("622588");
		assertTrue(bins.hasCard("6225881234567890"));
		assertFalse(bins.hasCard("6222021234567890"));
	}
}
