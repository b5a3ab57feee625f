package com.landicorp.android.devicestub;

import android.os.Parcel;

/**
 * Stand-in for the EMV level 2 kernel behind request 0x00FF0002 of the terminal's device service.
 * Part of the terminal device stand-in.
 */
class EmvKernel {
	private static final int ERROR_FAILED = 143;
	private final TerminalDevice device;

	EmvKernel(TerminalDevice device) {
		this.device = device;
	}

	void reset() {
	}

	void request(String pkg, Parcel in, Parcel reply) {
		int type = in.readInt();
		if (reply == null) {
			return;
		}
		reply.writeInt(type == 0xFF02 ? 1 : ERROR_FAILED);
	}
}
