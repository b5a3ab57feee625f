/*
 * Holds two integer constants: a key code and a single-bit flag.
 */
package com.landicorp.android.unionpay.util;

public class ExtendKey {
    public static final int KEYCODE_APP_SWITCH = 187;
    public static final int FLAG_NEEDS_MENU_KEY = 134217728;
}
