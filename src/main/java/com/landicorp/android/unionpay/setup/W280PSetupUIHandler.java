/*
 * Landscape panel handler that starts with both panels marked as shown. Only the right panel
 * actually changes, switching between visible and gone; moving the left panel out and hiding the
 * right panel do nothing. setLayout must be called before layRightIn or layRightOut, since both
 * use the right view.
 */
package com.landicorp.android.unionpay.setup;

import android.view.View;
import android.view.animation.Animation;

public class W280PSetupUIHandler implements SetupUIHandler
{
	private View left, right;
	/**
	 * Both flags start true, so isRightShown reports true even before showLayRight is called.
	 */
	private boolean isLeftShown = true, isRightShown = true;
	private Animation inFromLeft, inFromRight, outToLeft, outToRight;

	public W280PSetupUIHandler(Animation inFromLeft, Animation inFromRight, Animation outToLeft, Animation outToRight)
	{
		this.inFromLeft = inFromLeft;
		this.inFromRight = inFromRight;
		this.outToLeft = outToLeft;
		this.outToRight = outToRight;
	}

	@Override
	public void layLeftIn()
	{
		isLeftShown = true;
	}

	@Override
	public void layLeftOut()
	{
	}

	@Override
	public void layRightIn()
	{
		isRightShown = true;
		right.setVisibility(View.VISIBLE);
	}

	@Override
	public void layRightOut()
	{
		isRightShown = false;
		right.setVisibility(View.GONE);
	}

	@Override
	public void setLayout(View left, View right)
	{
		this.left = left;
		this.right = right;
	}

	public void setAnimation(Animation inFromLeft, Animation inFromRight, Animation outToLeft, Animation outToRight)
	{
		this.inFromLeft = inFromLeft;
		this.inFromRight = inFromRight;
		this.outToLeft = outToLeft;
		this.outToRight = outToRight;
	}

	@Override
	public boolean isLeftShown()
	{
		return isLeftShown;
	}

	@Override
	public boolean isRightShown()
	{
		return isRightShown;
	}

	@Override
	public void showLayRight()
	{
		layLeftOut();
		layRightIn();
	}

	@Override
	public void hideLayRight()
	{
	}

}
