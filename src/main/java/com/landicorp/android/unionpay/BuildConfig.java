package com.landicorp.android.unionpay;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
