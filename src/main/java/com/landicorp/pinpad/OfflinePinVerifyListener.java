package com.landicorp.pinpad;

/**
 * Listener of a PIN entry verified with an IC card; stored by PinpadDevice for the device layer.
 */
public interface OfflinePinVerifyListener {
}
