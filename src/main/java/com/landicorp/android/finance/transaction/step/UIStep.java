/*
 * Runs a step by starting an Android activity from the context's top activity and then choosing
 * its transition animation; hasUI always returns true. The activity class must be set before
 * onExecute runs.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.landicorp.android.finance.app.AnimationManager;
import com.landicorp.android.finance.transaction.TransactionContext;

public class UIStep extends AbstractStep {
	private String activityPackage;
	private String activityClass;
	private String animation;

	public UIStep(String name, String target, boolean absolute) {
		super(name, target, absolute);
	}
	
	@Override
	public void onExecute(TransactionContext context) {
		// Without an explicit package, the home activity's package is used. A class name not
		// starting with that package is prefixed, so package "com.a" and class "ui.Pay" give
		// "com.a.ui.Pay".
		String pkg = activityPackage == null?context.getHomeActivity().getPackageName():activityPackage;
		String activityname = activityClass.startsWith(pkg)?activityClass:new StringBuilder(pkg).append('.').append(activityClass).toString();
		ComponentName dstComponent = new ComponentName(pkg, activityname);
		Intent it = new Intent();
		it.putExtra("request_version", "1.0");
		it.setComponent(dstComponent);
		context.getTopActivity().startActivity(it);
		// The value "none" disables the transition. Otherwise the default AnimationManager gets
		// "next", or the animation name plus ".next" such as "slide.next", and nothing happens
		// when no manager exists.
		if (animation != null && animation.equals("none")) {
			context.getTopActivity().overridePendingTransition(0, 0);
		} else {
			AnimationManager manager = AnimationManager.getDefaultInstance();
			if (manager != null) {
				manager.overridePendingTransition(context.getTopActivity(),
						animation == null ? "next" : animation + ".next");
			}
		}
	}

	@Override
	public void finish(Activity uiactivity,String result) {
		super.finish(uiactivity,result);
	}
	
	@Override
	public boolean hasUI() {
		return true;
	}

	public String getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}

	public String getActivityPackage() {
		return activityPackage;
	}

	public void setActivityPackage(String activityPackage) {
		this.activityPackage = activityPackage;
	}

	public String getAnimation() {
		return animation;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	@Override
	public String toString() {
		return activityClass;
	}

	
}
