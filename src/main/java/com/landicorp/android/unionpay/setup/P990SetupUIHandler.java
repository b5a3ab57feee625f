/*
 * Runs a two-pane setup screen, sliding a left and a right view in and out with four animations
 * and keeping a flag for each pane's shown state. setLayout must run before any lay* method,
 * because both views start null. showLayRight takes the left out and brings the right in, and
 * hideLayRight does the reverse. Callers such as isRightShown read the flags, which change only
 * through the four lay* methods, not from the views' real visibility.
 */
package com.landicorp.android.unionpay.setup;

import android.view.View;
import android.view.animation.Animation;

public class P990SetupUIHandler implements SetupUIHandler {
	/**
	 * The starting flags match a screen that opens with only the left pane showing.
	 */
	private boolean isLeftShown=true;
	private boolean isRightShown=false;

	private Animation inFromLeft ;
	private Animation inFromRight ;
	private Animation outToLeft ;
	private Animation outToRight ;

	private View left ;
	private View right ;

	/**
	 * The animations can be swapped later through setAnimation, and each lay* method reads the
	 * current field when it runs.
	 */
	public P990SetupUIHandler(Animation inFromLeft, Animation inFromRight, Animation outToLeft, Animation outToRight) {
		super();
		this.inFromLeft = inFromLeft;
		this.inFromRight = inFromRight;
		this.outToLeft = outToLeft;
		this.outToRight = outToRight;
	}



	@Override
	public void layLeftIn() {
		isLeftShown=true;
		// Visibility is set right after the animation starts, not when it ends.
		left.startAnimation(inFromLeft);
		left.setVisibility(View.VISIBLE);
	}


	@Override
	public void layLeftOut() {
		isLeftShown=false;
		left.startAnimation(outToLeft);
		// Same order as layLeftIn: the flag changes first, then the animation starts, then the
		// view is set GONE.
		left.setVisibility(View.GONE);
	}

	@Override
	public void layRightIn() {
		isRightShown=true;
		right.startAnimation(inFromRight);
		right.setVisibility(View.VISIBLE);
	}


	@Override
	public void layRightOut() {
		isRightShown=false;
		right.startAnimation(outToRight);
		right.setVisibility(View.GONE);
	}


	@Override
	public void setLayout(View l, View r) {
		this.left=l;
		this.right=r;
	}

	public void setAnimation(Animation inFromLeft, Animation inFromRight, Animation outToLeft, Animation outToRight) {
		this.inFromLeft = inFromLeft;
		this.inFromRight = inFromRight;
		this.outToLeft = outToLeft;
		this.outToRight = outToRight;

	}

	@Override
	public boolean isLeftShown() {
		return isLeftShown;
	}

	@Override
	public boolean isRightShown() {
		return isRightShown;
	}



	@Override
	public void showLayRight() {
		layLeftOut();
		layRightIn();
	}



	@Override
	public void hideLayRight() {
		layLeftIn();
		layRightOut();
	}

}
