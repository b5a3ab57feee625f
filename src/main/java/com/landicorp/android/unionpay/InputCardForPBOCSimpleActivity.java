/*
 * Card-input step that reads the card through a PBOCSimple transaction with DDA enabled. After the
 * card details are confirmed, it waits for the inserted card to be pulled out before letting the
 * transaction go on. The confirm handler is held in cardInfoHandler, so either the card-out
 * callback or a key press confirms it, whichever comes first.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCSimple;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;

/**
 * 使用简易版PBOC读取卡片信息的Input Card Activity
 *
 */
public class InputCardForPBOCSimpleActivity extends InputCardActivity {

	private boolean isWaiting;

	private PBOCSimple pboc;

	private Button confirmButton;

	private PBOCTransaction.CardInfoConfirmHandler cardInfoHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		confirmButton = (Button) findViewById(R.id.button_ok);
		setPBOCTransaction(pboc = new PBOCSimple());
		pboc.setNeedDDA(true);
	}

	@Override
    public void onPBOCTransactionFinish(int state, String errorMessage) {
		// The PBOC transaction is aborted before the parent handles the finish.
		pboc.abort();
		super.onPBOCTransactionFinish(state, errorMessage);
	}

	@Override
	public void confirmCardInfo(String pan, String cardSn, String expiredDate,
                                PBOCTransaction.CardInfoConfirmHandler infoHandler) {
		super.confirmCardInfo(pan, cardSn, expiredDate, infoHandler);
		final PBOCTransaction.CardInfoConfirmHandler fInfoHandler = infoHandler;
		View.OnClickListener confirm = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button stops a second tap from starting another waiter.
				confirmButton.setEnabled(false);
				cardInfoHandler = fInfoHandler;
				CardOutWaiter waiter = new CardOutWaiter() {
					@Override
					protected void onCardOut() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Confirms only if this handler is still pending; a key press may
								// already have confirmed it and cleared the field.
								if (cardInfoHandler == fInfoHandler) {
									cardInfoHandler = null;
									fInfoHandler.confirm();
								}
							}
						});
					}

					@Override
					protected void onFirstCheck(boolean exists) {
						// If a card is still inserted, a prompt is shown and keys are captured; if
						// none is there, the handler is confirmed at once without waiting.
						if (exists) {
							setContentView(R.layout.simple_info);
							((TextView) findViewById(R.id.text_title)).setText(getTransactionTitle());
							((TextView) findViewById(R.id.text_info)).setText("请拔转出卡\n再插转入卡");
							isWaiting = true;
						} else {
							fInfoHandler.confirm();
						}
					}

					@Override
					protected boolean isAbort() {
						// The wait stops once the activity is finishing.
						return isFinishing();
					}

				};
				waiter.waitInsertCardOut(0);
			}
		};
		saveLastConfirmListener(confirm);
		confirmButton.setOnClickListener(confirm);
	}


	public boolean dispatchKeyEvent(KeyEvent event) {
		// While waiting for card removal every key event is swallowed, and the first one confirms
		// the pending handler.
		if (isWaiting) {
			if (cardInfoHandler != null) {
				cardInfoHandler.confirm();
				cardInfoHandler = null;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void hideCardEdit() {
		
	}
	
	@Override
	public void onActionAnalysisResult(int acResult, String field55) {
		// This step accepts no action analysis result; any call fails with an exception.
		throw new IllegalStateException("Action Analysis Result Not Allowed!");
	}

}
