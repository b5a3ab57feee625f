/*
 * Declares a subclass of PrintInfoActivity that adds no members or overrides.
 */
package com.landicorp.android.unionpay;

public class PrinterActivity extends PrintInfoActivity {
}
