package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * A processor card in the insert reader: power-up and power-down as an insert card, APDUs as a
 * CPU card.
 */
public class InsertCpuCardDriver extends InsertCardDriver
		implements CpuCardInterface<InsertCpuCardDriver.OnExchangeListener> {

	private final CpuCardDriver<OnExchangeListener> cpuCard;

	public InsertCpuCardDriver(String deviceName) {
		super(deviceName, MasterController.INSERTCARD_CPU_POWERUP,
				MasterController.INSERTCARD_CPU_POWERDOWN);
		cpuCard = new CpuCardDriver<OnExchangeListener>(
				MasterController.INSERTCARD_CPU_EXCHANGE_APDU, deviceName) {
		};
	}

	@Override
	public String getDriverName() {
		return "CPU";
	}

	@Override
	public void exchangeApdu(byte[] apdu, OnExchangeListener listener) throws RequestException {
		cpuCard.exchangeApdu(apdu, listener);
	}

	/**
	 * Power-up result. Event: int error, then on 0 int protocol and byte[] ATR.
	 */
	public static abstract class OnPowerupListener extends InsertCardDriver.OnPowerupListener {
		private static final int ID = 0x403;

		public OnPowerupListener() {
			super();
		}

		public OnPowerupListener(PausableHandler handler) {
			super(handler);
		}

		@Override
		public final int getEventId() {
			return ID;
		}

		@Override
		protected final void onPowerup(Parcel p) {
			int error = p.readInt();
			if (error == 0) {
				int protocol = p.readInt();
				onPowerup(protocol, p.createByteArray());
			} else {
				onFail(error);
			}
		}

		public abstract void onPowerup(int protocol, byte[] atr);

		public abstract void onFail(int error);
	}

	/**
	 * Answer to an APDU sent to a card in the insert reader.
	 */
	public static abstract class OnExchangeListener extends CpuCardDriver.OnExchangeListener {
		private static final int ID = 0x402;

		public OnExchangeListener() {
			super();
		}

		@Override
		public final int getEventId() {
			return ID;
		}
	}
}
