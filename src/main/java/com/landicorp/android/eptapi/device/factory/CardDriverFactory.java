/*
 * One shared factory turns a reader alias into a driver. Insert-reader aliases CPU, SIM4442,
 * SIM4428 and AT1608 each get their own driver bound to the device name; the contactless reader
 * accepts CPU and PRO, both served by RFCpuCardDriver.
 */
package com.landicorp.android.eptapi.device.factory;

import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.card.Sim4442Driver;

/**
 * Makes the card driver that a reader's alias names; unknown names give null.
 */
public class CardDriverFactory {
	private static final CardDriverFactory INSTANCE = new CardDriverFactory();

	private CardDriverFactory() {
	}

	public static CardDriverFactory getInstance() {
		return INSTANCE;
	}

	public InsertDriver createInsertCardDriver(String deviceName, String alias) {
		// Matching is exact and case-sensitive; equals is called on the literal, so a null alias
		// reaches the null return.
		if ("CPU".equals(alias)) {
			return new InsertCpuCardDriver(deviceName);
		} else if ("SIM4442".equals(alias)) {
			return new Sim4442Driver(deviceName);
		} else if ("SIM4428".equals(alias)) {
			return new Sim4428Driver(deviceName);
		} else if ("AT1608".equals(alias)) {
			return new At1608Driver(deviceName);
		}
		return null;
	}

	public RFDriver createRFCardDriver(String driverName) {
		if ("CPU".equals(driverName) || "PRO".equals(driverName)) {
			// The name given becomes the driver's port for APDU exchange.
			return new RFCpuCardDriver(driverName);
		}
		return null;
	}
}
