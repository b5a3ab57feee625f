/*
 * Pairs an activity with its stack index, id and optional animation name. Finishing it plays the
 * matching back transition from the default AnimationManager, if one exists.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.finance.app.AnimationManager;

class ActivityWrapper {
	private int index;
	private String id;
	private Activity activity;
	private String animation;
	
	public ActivityWrapper(int index, String id, Activity activity, String animation) {
		this.index = index;
		this.id = id;
		this.activity = activity;
		this.animation = animation;
	}
	
	public String getId() {
		return id;
	}
	public int getIndex() {
		return index;
	}
	public Activity getActivity() {
		return activity;
	}
	
	public void finish() {
		activity.finish();
		// Called right after finish so that the back animation replaces the default exit
		// transition.
		overridePendingTransition();
	}
	
	public void overridePendingTransition() {
		AnimationManager animationManager = AnimationManager.getDefaultInstance();
		if(animationManager != null){
			animationManager.overridePendingTransition(activity, getAnimation());
		}
	}
	
	public String getAnimation() {
		// With no animation this gives "back"; an animation named "slide" gives "slide.back".
		return animation == null ? "back" : new StringBuilder(animation).append(".").append("back").toString();
	}
}
