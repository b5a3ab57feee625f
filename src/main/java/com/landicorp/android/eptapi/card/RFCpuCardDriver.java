package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

/**
 * A processor card activated in the contactless reader; the driver name ("CPU" or "PRO") is the
 * port its APDUs are sent to.
 */
public class RFCpuCardDriver extends CpuCardDriver<RFCpuCardDriver.OnExchangeListener>
		implements RFDriver {

	private final String driverName;

	public RFCpuCardDriver(String driverName) {
		super(MasterController.RFREADER_CPU_EXCHANGE_APDU, driverName);
		this.driverName = driverName;
	}

	@Override
	public String getDriverName() {
		return driverName;
	}

	/**
	 * Stops the card (RFREADER_HALT, no payload).
	 */
	@Override
	public void halt() throws RequestException {
		stopListenExchange();
		MasterController.getInstance().request(MasterController.RFREADER_HALT);
	}

	/**
	 * Answer to an APDU sent to the contactless card.
	 */
	public static abstract class OnExchangeListener extends CpuCardDriver.OnExchangeListener {
		private static final int ID = 0x303;

		public OnExchangeListener() {
			super();
		}

		@Override
		public final int getEventId() {
			return ID;
		}
	}
}
