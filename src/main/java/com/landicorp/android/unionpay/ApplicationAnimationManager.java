/*
 * Maps animation names to animation resources and registers itself as the default AnimationManager
 * when constructed.
 */
package com.landicorp.android.unionpay;

import com.landicorp.android.finance.app.AnimationManager;
import com.landicorp.android.unionpay.setup.TerminalInfo;

class ApplicationAnimationManager extends AnimationManager {
	public ApplicationAnimationManager() {
		setDefaultInstance(this);
	}
	
	@Override
	public int getAnimationByName(String animationName) {
		int animationId = 0;
		// Names starting with "scale.", and every name on a port device, scale in when they end in
		// ".in" and scale out otherwise; on other devices, "x.next.in" slides in from the right,
		// and so on.
		if (animationName.startsWith("scale.")) {
			if (animationName.endsWith(".in"))
				animationId = R.anim.scale_in;
			else
				animationId = R.anim.scale_out;
		} else {
			if (TerminalInfo.getInstance().isPortDevice()) {
				if (animationName.endsWith(".in"))
					animationId = R.anim.scale_in;
				else
					animationId = R.anim.scale_out;
			} else {
				if (animationName.endsWith("next.in"))
					animationId = R.anim.dync_in_from_right;
				else if (animationName.endsWith("next.out"))
					animationId = R.anim.dync_out_to_left;
				else if (animationName.endsWith("back.in"))
					animationId = R.anim.dync_in_from_left;
				else if (animationName.endsWith("back.out"))
					animationId = R.anim.dync_out_to_right;
			}
		}
		// On other devices, names that match no suffix return 0.
		return animationId;
	}
}
