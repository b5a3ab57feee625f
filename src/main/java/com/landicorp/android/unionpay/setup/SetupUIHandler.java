/*
 * Moves a left and a right setup panel in or out, shows the right one, and reports which panels
 * are shown.
 */
package com.landicorp.android.unionpay.setup;

import android.view.View;

public interface SetupUIHandler {
	public void layLeftIn();
	public void layLeftOut();
	public void layRightIn();
	public void layRightOut();
	public void setLayout(View left, View right);
	public boolean isLeftShown();
	public boolean isRightShown();
	public void showLayRight();
	public void hideLayRight();

}
