/*
 * Defines string identifiers for the terminal's devices and builds lists of them with a given set
 * removed. ID_LIST serves as the full list and fixes the order of the results.
 */
package com.landicorp.android.eptapi.device;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 设备类型。
 */
public class DeviceID {
	/**
	 * 钱箱。
	 */
    public static final String  CASHBOX = "CBX";
    /**
     * 打印机。
     */
    public static final String  PRINT = "PRT";
    /**
     * 磁条卡。
     */
    public static final String  MAG = "MAG";
    /**
     * 扫描器。
     */
    public static final String  SCANNER = "ISCR";
    /**
     * IC卡内部卡槽。
     */
    public static final String  ICC_INSIDE = "ICC0";
    /**
     * IC卡外部卡槽。
     */
    public static final String  ICC_OUTSIDE = "ICC1";
    /**
     * 内置射频卡。
     */
    public static final String  RF_INSIDE = "RF0";
    /**
     * 外置射频卡。
     */
    public static final String  RF_OUTSIDE = "RF1";
    /**
     * PSAM1。
     */
    public static final String  SAM_CARD1 = "SAM1";
    /**
     * PSAM2。
     */
    public static final String  SAM_CARD2 = "SAM2";
    /**
     * PSAM3。
     */
    public static final String  SAM_CARD3 = "SAM3";
    /**
     * PSAM4。
     */
    public static final String  SAM_CARD4 = "SAM4";
    /**
     * 身份证阅读器。
     */
    public static final String  IDCARD = "IDC";
    
    /**
     * Holds all 13 identifiers in the order that results keep. This order differs from the order
     * of the declarations above.
     */
    private static final String[] ID_LIST = {
        MAG, PRINT, RF_INSIDE, RF_OUTSIDE,
        ICC_INSIDE, ICC_OUTSIDE, SAM_CARD1,
        SAM_CARD2, SAM_CARD3, SAM_CARD4, CASHBOX, SCANNER,IDCARD
    };

    /**
     * 获得excepts以外的所有设备。
     * @param excepts 需要排除的设备。
     * @return 设备的数组。
     */
    public static String[] getExceptDevIDList(String[] excepts) {
        String[] arr;
        // A null or empty excepts returns ID_LIST itself rather than a copy, so every such caller
        // gets the same array.
        if (excepts == null || excepts.length == 0) {
            arr = ID_LIST;
        }
        else {
            ArrayList<String> list = new ArrayList<String>();
            list.addAll(Arrays.asList(ID_LIST));
            for (String e : excepts) {
                // Removes the first entry that matches by equals, and unknown names are ignored.
                // For example, excepts {"MAG", "PRT"} yields the 11 remaining IDs, starting with
                // "RF0".
                list.remove(e);
            }
            arr = new String[list.size()];
            list.toArray(arr);
        }
        return arr;
    }
}
