package com.landicorp.android.unionpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad of layout "draw": black strokes on white, drawn into a bitmap of the view's size.
 * Every pixel that is not pure white counts as ink when the signature is turned into a 1-bit
 * image (SignBitmapUtil).
 */
public class PaintView extends View {

	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private final Paint paint = new Paint();
	private final Path path = new Path();
	private float lastX;
	private float lastY;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h)) {
			createBitmap(w, h);
		}
	}

	private void createBitmap(int w, int h) {
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.drawColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			path.lineTo(x, y);
			bitmapCanvas.drawPath(path, paint);
			path.reset();
			break;
		default:
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	/**
	 * The signature drawn so far, white where nothing was drawn.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		}
		return bitmap;
	}

	/**
	 * Wipes the pad.
	 */
	public void clear() {
		path.reset();
		if (bitmapCanvas != null) {
			bitmapCanvas.drawColor(Color.WHITE);
		}
		invalidate();
	}

	/**
	 * A white w x h image with text centred in it, as large as fits.
	 */
	public Bitmap getWaterMarkBitmap(String text, int w, int h) {
		Bitmap mark = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mark);
		canvas.drawColor(Color.WHITE);
		if (text != null && text.length() > 0) {
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(false);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(h / 2f);
			float width = textPaint.measureText(text);
			if (width > w) {
				textPaint.setTextSize(textPaint.getTextSize() * w / width);
			}
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			canvas.drawText(text, w / 2f, (h - fm.ascent - fm.descent) / 2f, textPaint);
		}
		return mark;
	}

	/**
	 * The signature laid over the watermark: a pixel is inked where either image is, so both stay
	 * visible. The result has the signature's size.
	 */
	public Bitmap getOverLayBitmap(Bitmap signature, Bitmap watermark) {
		Bitmap result = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(watermark, 0, 0, null);
		Paint darken = new Paint();
		darken.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		canvas.drawBitmap(signature, 0, 0, darken);
		return result;
	}
}
