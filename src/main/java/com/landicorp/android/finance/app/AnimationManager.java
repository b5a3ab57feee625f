/*
 * Keeps one process-wide animation lookup, which a subclass registers, and applies a named pair of
 * enter and exit animations to an activity transition.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;

public abstract class AnimationManager {
	private static AnimationManager instance;
	public static AnimationManager getDefaultInstance() {
		return instance;
	}
	
	protected static void setDefaultInstance(AnimationManager instance) {
		AnimationManager.instance = instance;
	}
	
	public abstract int getAnimationByName(String title);
	
	/**
	 * Looks up the name with ".in" and ".out" appended, so "slide" resolves "slide.in" and
	 * "slide.out".
	 */
	public void overridePendingTransition(Activity activity, String name) {
		int inAnim = getAnimationByName(name + ".in");
		int outAnim = getAnimationByName(name + ".out");
		activity.overridePendingTransition(inAnim, outAnim);
	}
}
