package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.unionpay.menu.MainMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The electronic signature: a 消费 signed on the pad (the runs draw with native graphics, set for
 * all in robolectric.properties), the signed receipt, the signature uploaded before the settlement.
 */
public class SignTest extends ManageRun {

	@Test
	public void saleSignedShowsSignatureOnReceiptAndGoesUpBeforeSettlement() throws Exception {
		terminalParameter("02000001", "true");
		signedOn();
		pin("123456E");
		press("消费");
		swipe();
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		Activity pad = runUntil(SignPanelActivity.class, 60);
		System.out.println("   > signs on the pad and presses OK");
		View v = pad.findViewById(R.id.handwriteview);
		// five zigzag strokes: an image over the 499 bytes that the app's own field 62 could hold as text
		long t = SystemClock.uptimeMillis();
		for (int s = 0; s < 5; s++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 15 + s * 40, 0));
			for (int i = 1; i <= 40; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + i * 9, 15 + s * 40 + (i * 7 % 5) * 8, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 41, MotionEvent.ACTION_UP, 370, 15 + s * 40, 0));
		}
		pad.findViewById(R.id.tablet_ok).performClick();
		runFor(0.5);
		System.out.println("   > confirms the signature");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		// the receipt screen shows the signature
		CharSequence text = ((TextView) runUntil(PrintInfoActivity.class, 30).findViewById(R.id.info_text)).getText();
		assertTrue(screen, text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0);
		receipt();
		runUntil(MainMenuActivity.class, 60);
		// the signature is the record's, not sent yet
		DBRecord sale = lastRecord();
		assertNotNull(sale.get("signData"));
		assertEquals("0", sale.get("signDataSend"));

		press("管理");
		press("结算");
		waitShown("结算成功", 60);
		String got = bank.got.toString();
		assertTrue(got, got.contains("0820/800") && got.indexOf("0820/800") < got.indexOf("0500/"));
	}
}
