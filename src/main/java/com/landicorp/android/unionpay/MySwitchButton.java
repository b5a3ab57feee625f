package com.landicorp.android.unionpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

/**
 * On/off slider of a settings row: the slip image sits at the left of its track when off and at
 * the right when on. A click flips it and tells the listener. bitmapRecycle frees both images once
 * the row is dropped.
 */
public class MySwitchButton extends View {

	private Bitmap bkgBitmap;
	private Bitmap slipBitmap;
	private boolean isSwitchOn;
	private OnSwitchListener listener;

	public MySwitchButton(Context context) {
		super(context);
		bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bkg_switch);
		slipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slip);
		setClickable(true);
		setFocusable(false);
	}

	public void setSwitchState(boolean on) {
		isSwitchOn = on;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setSwitchState(!isSwitchOn);
		if (listener != null) {
			listener.onSwitched(isSwitchOn);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (bkgBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(bkgBitmap.getWidth(), bkgBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bkgBitmap == null) {
			return;
		}
		canvas.drawBitmap(bkgBitmap, 0, 0, null);
		float left = isSwitchOn ? bkgBitmap.getWidth() - slipBitmap.getWidth() : 0;
		canvas.drawBitmap(slipBitmap, left, (bkgBitmap.getHeight() - slipBitmap.getHeight()) / 2f, null);
	}

	/**
	 * Frees the images; the button draws nothing afterwards.
	 */
	public void bitmapRecycle() {
		if (bkgBitmap != null) {
			bkgBitmap.recycle();
			bkgBitmap = null;
		}
		if (slipBitmap != null) {
			slipBitmap.recycle();
			slipBitmap = null;
		}
	}

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}
}
