package com.landicorp.android.unionpay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
		try {
			bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bkg_switch);
			slipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slip);
		} catch (Resources.NotFoundException e) {
			// Without the images the track and the slip are drawn as plain shapes.
		}
		setClickable(true);
		setFocusable(false);
	}

	public void setSwitchState(boolean on) {
		isSwitchOn = on;
		invalidate();
	}

	public boolean getSwitchState() {
		return isSwitchOn;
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
		if (bkgBitmap != null && !bkgBitmap.isRecycled()) {
			setMeasuredDimension(bkgBitmap.getWidth(), bkgBitmap.getHeight());
		} else {
			float density = getResources().getDisplayMetrics().density;
			setMeasuredDimension((int) (80 * density), (int) (32 * density));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bkgBitmap == null || slipBitmap == null || bkgBitmap.isRecycled() || slipBitmap.isRecycled()) {
			int w = getWidth();
			int h = getHeight();
			Paint paint = new Paint();
			paint.setColor(isSwitchOn ? Color.rgb(0x33, 0x99, 0x33) : Color.GRAY);
			canvas.drawRect(0, 0, w, h, paint);
			paint.setColor(Color.WHITE);
			canvas.drawRect(isSwitchOn ? w / 2 : 0, 0, isSwitchOn ? w : w / 2, h, paint);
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
