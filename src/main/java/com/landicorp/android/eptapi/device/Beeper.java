/*
 * Sounds the buzzer through the native beep call from the eptand_jni library, and stopBeep passes
 * 0 to end it.
 */
package com.landicorp.android.eptapi.device;

/**
 * 蜂鸣器相关的接口。
 */
public class Beeper {

    static {
        System.loadLibrary("eptand_jni");
    }

    /**
     * 蜂鸣器响一次。
     */
    public static void startBeep(int msec) {
        beep(msec);
    }

    /**
     * 关闭蜂鸣器。
     */
    public static void stopBeep() {
        beep(0);
    }

    private static native void beep(int onoff);
}
