package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * Work class that calculates and checks MAC via the pinpad.
 */
public class X99MacCaculator implements MacCalculator {

    private Pinpad pinpad;      // reference for Pinpad

    /**
     * Constructor
     *
     * @param pinpad A pinpad object
     */
    public X99MacCaculator(Pinpad pinpad){
        this.pinpad = pinpad;
    }

    @Override
    public byte[] calculateMac(ISO8583Packet packet, byte[] szMacBlock) {
        byte[] szMacData = null;
        if(!pinpad.open()){
            return null;
        }
        // the last 8 bytes are the MAC field itself
        byte[] szBuffer = BytesUtil.subBytes(szMacBlock,0, szMacBlock.length - 8);
        szMacData = pinpad.calcMAC(0, 108, szBuffer);
        pinpad.close();
        return szMacData;
    }

    @Override
    public boolean checkMac(ISO8583Packet packet, byte[] szMacBlock) {
        byte[] szMacData = calculateMac(packet, szMacBlock);
        if (szMacData != null) {
            int valuePos = szMacBlock.length - szMacData.length;
            for (int i = 0; i < szMacData.length; i++) {
                if (szMacData[i] != szMacBlock[i + valuePos]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
