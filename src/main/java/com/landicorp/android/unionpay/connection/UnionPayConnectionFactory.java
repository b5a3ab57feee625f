/*
 * Builds the communication pieces for ISO 8583 packets: a connection chosen from the "type"
 * setting, a MAC calculator backed by the pinpad given to the constructor, and a header handler.
 * The header handler closes over the same settings object passed to createPacketHeaderHandler, so
 * later changes to it show up in built headers. It also reacts to a host request code in every
 * response header by calling the matching HostRequireHandler task before the header is handed
 * back.
 */
package com.landicorp.android.unionpay.connection;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.communicate.AbstractConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.Connection;
import com.landicorp.android.finance.transaction.communicate.ECBMacCaculator;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.MacCalculator;
import com.landicorp.android.finance.transaction.communicate.ModemDevice;
import com.landicorp.android.finance.transaction.communicate.PacketHeaderHandler;
import com.landicorp.android.finance.transaction.communicate.SerialPortConnection;
import com.landicorp.android.finance.transaction.communicate.SimpleIODeviceConnection;
import com.landicorp.android.finance.transaction.communicate.SocketConnection;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.android.unionpay.util.HostRequireHandler;

public class UnionPayConnectionFactory extends AbstractConnectionFactory<ISO8583Packet> {

    private Pinpad pinpad;

    public UnionPayConnectionFactory(final Pinpad pinpad) {
        this.pinpad = pinpad;
    }

    @Override
    public Connection createConnection(final SyncedSettings settings) {
        // The literals are on the left of equals, so a missing "type" goes to the socket branch.
        // Any value other than "modem" or "nul_serialport" also gets a SocketConnection. The
        // serial branch opens the "USBD" port and ignores the rest of the settings.
        return "modem".equals(settings.getValue("type")) ? new SimpleIODeviceConnection(settings, ModemDevice.getInstance()) : "nul_serialport".equals(settings.getValue("type")) ? new SerialPortConnection(new SerialPort("USBD")) : new SocketConnection(settings);
    }

    @Override
    public MacCalculator createMacCalculator() {
        return new ECBMacCaculator(this.pinpad);
    }

    @Override
    public PacketHeaderHandler createPacketHeaderHandler(final SyncedSettings settings) {
        return new PacketHeaderHandler() {
            public byte[] getHeader(byte[] response) {
                // Takes the header slice (offset 0, size 11) of each response. Byte 7 of that
                // slice is checked before the header is returned, so a host request runs while the
                // response is still being handled.
                byte[] headData = BytesUtil.subBytes(response, 0, 11);
                checkParamUpdate(headData[7]);
                return headData;
            }

            public byte[] makeHeader() {
                // Concatenates the tpdu hex text, a fixed "603200" and the app_ver hex text, then
                // converts the whole string to bytes. For example, "AABB" and "01" give
                // "AABB60320001", which is 6 bytes.
                return BytesUtil.hexString2Bytes(String.valueOf(settings.getValue("tpdu")) + "603200" + settings.getValue("app_ver"));
            }

            private void checkParamUpdate(final byte handleRequire) {
                // Only the low four bits are used. For example, 0x13 masks to 3 and calls relogin,
                // while 0 or 8 to 15 trigger nothing.
                switch (handleRequire & 0x0F) {
                    case 1: {
                        HostRequireHandler.getInstance().downloadMagParameters();
                        break;
                    }
                    case 2: {
                        HostRequireHandler.getInstance().uploadStatus();
                        break;
                    }
                    case 3: {
                        HostRequireHandler.getInstance().relogin();
                        break;
                    }
                    case 4: {
                        HostRequireHandler.getInstance().downloadPublicKeys();
                        break;
                    }
                    case 5: {
                        HostRequireHandler.getInstance().downloadICParameters();
                        break;
                    }
                    case 6: {
                        HostRequireHandler.getInstance().downloadTMSParameters();
                        break;
                    }
                    case 7: {
                        HostRequireHandler.getInstance().downloadCardBins();
                        break;
                    }
                }
            }
        };
    }
}
