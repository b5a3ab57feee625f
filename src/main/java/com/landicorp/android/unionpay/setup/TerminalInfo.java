/*
 * Process-wide singleton holding facts about the device. initTerminalInfo must run first: until
 * then the orientation flag is false and the name is the default, so getUIHandler would pick the
 * landscape handler. The model name then decides printer presence and a fixed sequence code. The
 * orientation decides the panel handler, and the signature font is loaded once and cached.
 */
package com.landicorp.android.unionpay.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.landicorp.android.unionpay.R;

public class TerminalInfo
{
	private static final String TAG = "TERMINALINFO";
	private static TerminalInfo instance = new TerminalInfo();
	private String terminalName = "W280P";
	private SetupUIHandler uiHandler;
	private Animation layLeftIn, layLeftOut, layRightIn, layRightOut;
	private boolean isPortDevice;
	private Typeface fontFace;

	public static TerminalInfo getInstance()
	{
		return instance;
	}

	public void initTerminalInfo(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
		int densityDPI = dm.densityDpi;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Both sides are scaled by the same density, so the test gives the same result as
		// comparing raw pixels: 480×800 is portrait, 1024×600 is not.
		int rw = (int)(dm.widthPixels * density + 0.5f);
		int rh = (int)(dm.heightPixels * density + 0.5f);
		isPortDevice = rw < rh;
		// A model reported as "unknown" falls back to the default name.
		terminalName = "unknown".equals(Build.MODEL)?"W280P":Build.MODEL;
	}

	public String getTerminalName()
	{
		return terminalName;
	}

	/**
	 * Each call reloads the four animations and returns a new handler. The constructors take them
	 * in the order in-left, in-right, out-left, out-right.
	 */
	public SetupUIHandler getUIHandler(Context context)
	{
		layLeftIn = AnimationUtils.loadAnimation(context, R.anim.dync_in_from_left);
		layLeftOut = AnimationUtils.loadAnimation(context, R.anim.dync_out_to_left);
		layRightIn = AnimationUtils.loadAnimation(context, R.anim.dync_in_from_right);
		layRightOut = AnimationUtils.loadAnimation(context, R.anim.dync_out_to_right);
		if (isPortDevice()) {
			uiHandler = new P990SetupUIHandler(layLeftIn, layRightIn, layLeftOut, layRightOut);
		} else {
			uiHandler = new W280PSetupUIHandler(layLeftIn, layRightIn, layLeftOut, layRightOut);
		}
		return uiHandler;
	}

	public boolean isPortDevice()
	{
		return isPortDevice;
	}

	/**
	 * Only a P950 model, in any letter case, reports no built-in printer.
	 */
	public boolean hasInnerPrinter()
	{
		boolean hasPrinter = false;
		if (!"P950".equalsIgnoreCase(getTerminalName())) {
			hasPrinter = true;
		}
		return hasPrinter;
	}

	public String getUnionPaySeq()
	{
		String mer_info = "";
		// Returns a fixed code for each model; any model other than P990 or P950 gets the last
		// one.
		if ("P990".equalsIgnoreCase(getTerminalName())) {
			mer_info = "3072";
		} else if ("P950".equalsIgnoreCase(getTerminalName())) {
			mer_info = "3242";
		}else{
			mer_info = "3218";   	   //w280p
		}
		return mer_info;
	}

	public Typeface getSigndataTypeface(Context context)
	{
		// Created from the first caller's assets and reused afterwards.
		if (fontFace == null) {
			fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/TIMES.TTF");
		}
		return fontFace;
	}
}
