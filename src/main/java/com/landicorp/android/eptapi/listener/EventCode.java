/*
 * Defines integer event identifiers for card readers, scanner, ID card reader, printer and EMV,
 * grouped by the high byte: each device group has a base with low byte zero and its events take
 * the base plus a small index.
 */
package com.landicorp.android.eptapi.listener;

/**
 * 事件定义
 *
 */
@SuppressWarnings("unused")
public class EventCode {

    /**
     * 磁条卡搜索事件码
     */
    public static final int EVENT_MAG_CARD_ON_SEARCH = 0x101;

    /**
     * 插卡搜索事件码
     */
    public static final int EVENT_INSERT_CARD_ON_SEARCH = 0x401;

    /**
     * 读取IC卡ATR事件码
     */
    public static final int EVENT_INSERT_CARD_ON_POWERUP = 0x403;

    /**
     * IC卡下发指令事件码
     */
    public static final int EVENT_INSERT_CARD_CPU_ON_EXCHANGE = 0x402;

    /**
     * EMV消息事件码
     */
    public static final int EVENT_EMV_ON_RESPONSE = 0x601;

    /**
     * 扫码事件码
     */
    public static final int EVENT_SCANNER_ON_SCAN = 0x501;

    /**
     * 二代证寻卡事件码
     */
    public static final int EVENT_IDCARD_ON_POLLCARD = 0x701;

    /**
     * 二代证选卡事件码
     */
    public static final int EVENT_IDCARD_ON_SELECTCARD = 0x702;

    /**
     * 二代证读基本信息事件码
     */
    public static final int EVENT_IDCARD_READFIXMSG = 0x703;

    /**
     * 二代证读扩展信息事件码
     */
    public static final int EVENT_IDCARD_ON_READ_APPENDMSG = 0x704;

    /**
     * 二代证读管理信息事件码
     */
    public static final int EVENT_IDCARD_ON_READ_MANAGEMSG = 0x705;

    /**
     * 打印状态事件码
     */
    public static final int EVENT_PRINTER_RESULT = 0x201;

    /**
     * 非接卡寻卡
     */
    public static final int EVENT_RFCARD_ON_SEARCH = 0x301;

    /**
     * 非接卡激活
     */
    public static final int EVENT_RFCARD_ON_ACTIVE = 0x302;

    /**
     * CPU卡上电返回ATR
     */
    public static final int EVENT_RFCARD_CPU_ON_POWERUP = 0x304;

    /**
     * CPU卡交换数据
     */
    public static final int EVENT_RFCARD_CPU_ON_EXCHANGE = 0x303;

    /**
     * Private group bases, from which the public codes follow by adding an index:
     * EVENT_MAG_CARD_OFF 0x100 plus 1 is EVENT_MAG_CARD_ON_SEARCH 0x101, and EVENT_RFCARD_OFF
     * 0x300 plus 4 is EVENT_RFCARD_CPU_ON_POWERUP 0x304.
     */
    private static final int EVENT_MAG_CARD_OFF = 0x100;
    private static final int EVENT_RFCARD_OFF = 0x300;
    private static final int EVENT_SCANNER_OFF = 0x500;
    private static final int EVENT_IDCARD_OFF = 0x700;
    /**
     * Insert-card codes are numbered search 0x401, exchange 0x402, power-up 0x403, not in the
     * order they are declared above.
     */
    private static final int EVENT_INSERT_CARD_OFF = 0x400;
    private static final int EVENT_PRINTER_OFF = 0x200;
    private static final int EVENT_EMV_OFF = 0x600;
}
