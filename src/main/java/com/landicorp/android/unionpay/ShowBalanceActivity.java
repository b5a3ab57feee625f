/*
 * Shows the balance of a balance query, either on an external PIN pad or on screen, and then moves
 * to the next step. onCreate reads the context parameters and formats amount, and onResume opens
 * the PIN pad, writes the balance to it and starts a PIN input only so a key press on the pad ends
 * the screen. onStart beeps unless "noBeep" is set, can watch for card removal with a blinking
 * hint, and arms a timeout that calls next. The OK button, pad confirm or cancel, the timeout and
 * any key except Home all lead to next. onPause restores the pad's idle text and closes it, so
 * each onResume reopens it.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.unionpay.base.BaseStepActivity;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.ToastUtil;

public class ShowBalanceActivity extends BaseStepActivity{

    /**
     * Parsed into seconds and passed to setTimeout in onStart; onTimeout then calls next.
     */
    private String timeout = "5";
    private TextView view;
    private TextView cardOutHint;
    private int seconds;
    private boolean waitCardOut;
    /**
     * True while the card-out hint should blink; onInterval toggles its visibility only while this
     * is set.
     */
    private boolean splashCardOutHint;
    /**
     * Signed display amount built by initAmount; on an IPP pad, getAmountForShow may add currency
     * names to it.
     */
    private String amountForShow = null;
    private Pinpad pinpad = null;
    private Button positiveButton;
    private String hint;
    private String amount;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_amount);
        grantParametersFromContext();
        view = (TextView) findViewById(R.id.show_amount_text);
        cardOutHint = (TextView)findViewById(R.id.show_card_out);
        String title = getParameterFromContext("title", getTransactionName());
        ((TextView) findViewById(R.id.text_title)).setText(title);
        positiveButton = (Button) this.findViewById(R.id.button_ok);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        initAmount();
        initPinPad();
        waitCardOut = getParameterFromContext("waitCardOut", false);
    }

    /**
     * Only a non-IPP pad gets a listener. Cancel and confirm both call next on the UI thread,
     * while an error shows the pad's last error text and quits.
     */
    private void initPinPad() {
        pinpad = getTransactionContext().getPinpad();
        if(!pinpad.isIpp()) {
            pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {

                @Override
                protected void onCancel() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
                }

                @Override
                protected void onError(int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.toast(pinpad.getErrorDescription(pinpad.getLastError()));
                            quit();
                        }
                    });
                }

                @Override
                protected void onInput(int len, int key) {
                }

                @Override
                protected void onConfirm(byte[] data, boolean isNonePin) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
                }
            });
        }
    }

    
    
    @Override
    protected void onResume() {
        super.onResume();
        restartTimeout();
        if(!pinpad.isIpp()){
            // Error 32 gets its own message; any other open failure shows the pad's error
            // description. Both end the step with "error".
            if (!pinpad.open()) {
            	if (pinpad.getLastError() == 32) {
					ToastUtil.toast("未检测到密码键盘！");
				} else {
					ToastUtil.toast("密码键盘打开失败," + pinpad.getErrorDescription(pinpad.getLastError()));
				}
                finish("error");
            } else {
                // A one-byte limit array, all zero, is set before starting PIN input; the input is
                // only used so the pad's confirm or cancel key can end the screen.
                byte [] pinLengthLimit = new byte[1];
                pinpad.display(1,"BALANCE: ");
                pinpad.display(2,"RMB " + amountForShow);
                pinpad.setPinLengthLimit(pinLengthLimit);
                pinpad.inputOnlinePin(100);
            }
        }
    }
    private void clearPinpad(){
        if(!pinpad.isIpp()) {
            pinpad.display(1," WELCOME TO USE");
            pinpad.display(2,"  LANDI PINPAD");
        }
    }
    /**
     * A missing or empty amount ends the step with "error". Otherwise the character at index 7
     * picks the sign, 'C' giving "+" and anything else "-", and the text from index 8 is formatted
     * with getDigitAmount. The string must be at least 8 characters long, or charAt(7) throws.
     */
    private void initAmount() {

        if(amount == null || amount.length() == 0){
        	finish("error");
        } else {
            String sign = amount.charAt(7) == 'C' ? "+" : "-";
            amountForShow = sign + FieldTypeUtil.getDigitAmount(amount.substring(8));
        }
    }
    
    @Override
    public void onInterval() {
        if(splashCardOutHint){
            if(cardOutHint.isShown()){
                cardOutHint.setVisibility(View.INVISIBLE);
            } else {
                cardOutHint.setVisibility(View.VISIBLE);
            }      
        }
    }

    @Override
    protected void onStart() {
        super.onStart();       
        boolean noBeep = "true".equals(getTransactionContext().getValue("noBeep"));
        if(!noBeep){
        	 BeepSound.getInstance().beep();
        }
        // The countdown is reset on every start, so returning to the screen restarts the full
        // timeout.
        seconds = Integer.parseInt(timeout);
        clearTimeout();
        if(waitCardOut){   
            // The watcher stops once the activity is finishing, because isAbort returns
            // isFinishing().
            new CardOutWaiter(){

                @Override
                protected void onCardOut() {
                    runOnUiThread(new Runnable() {                    
                        @Override
                        public void run() {
                            splashCardOutHint = false;
                            cardOutHint.setVisibility(View.INVISIBLE);
                            clearInterval();
                        }
                    });
                   
                }

                @Override
                protected boolean isAbort() {
                    return isFinishing();
                }

                @Override
                protected void onFirstCheck(boolean cardOut) {
                    splashCardOutHint = cardOut;
                    if(!cardOut){
                        cardOutHint.setVisibility(View.GONE);
                    } else {
                        cardOutHint.setVisibility(View.VISIBLE);
                        setInterval(1000);
                        onInterval();
                    }                  
                }
               
            }.waitRFCardOut(0);
        } else{
            cardOutHint.setVisibility(View.GONE);
        }
        setTimeout(seconds);
        if(!pinpad.isIpp()){
        	view.setText("查询成功\n请查看密码键盘处余额");
        }else {
        	// The balance text is set in a post on the view. amountForShow is saved before
        	// getAmountForShow and restored after it, so a later onStart does not add the currency
        	// prefix twice.
        	view.post(new Runnable() {
        		@Override
        		public void run() {
        			if(amountForShow != null){
        				String storedAmount = amountForShow;
        				getAmountForShow();
        				String shownText = amountForShow;
        				amountForShow = storedAmount;
        				if (hint != null) {
							shownText = hint + "\n" + shownText;
						}
        				// Both real newlines and literal "\n" sequences become HTML line breaks
        				// before the text is shown.
        				view.setText(Html.fromHtml(shownText.replace("\n", "<br/>").replace("\\n", "<br/>")));
        			}else {
        				view.setText("0.00");
					}
        		}
        	});
        }
    }

    /**
     * Applies only when the transaction category is 3 and at least one currency code is present.
     * With CURRENCY 156, SEC_CURRENCY 840 and a SEC_BALANCE, the text becomes "RMB:" plus the
     * amount, a newline, then "USD:+" and the formatted second balance. It also clears hint, so no
     * hint is put before the balance.
     */
    protected void getAmountForShow() {
    	PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
        if (pboc != null && pboc.getTransCategory() == 3
             && (pboc.getTransData("SEC_CURRENCY") != null || pboc.getTransData("CURRENCY") != null)) {
            String currency = getCurrencyName(pboc.getTransData("CURRENCY"));
            String sec_currency = getCurrencyName(pboc.getTransData("SEC_CURRENCY"));
            amountForShow = currency + ':' + amountForShow + '\n';
            if (pboc.getTransData("SEC_BALANCE") != null) {
            	amountForShow = amountForShow + sec_currency + ':' + '+' 
            			+ FieldTypeUtil.getDigitAmount(pboc.getTransData("SEC_BALANCE"));
			}
            hint = null;
		}
	}
    /**
     * Null or any unlisted code gives an empty name; "344" gives "HKD". A non-numeric code makes
     * Integer.parseInt throw.
     */
    private String getCurrencyName(String currency) {
    	String currencyName;
		if (currency == null) {
			currencyName = "";
		}  else {
			switch (Integer.parseInt(currency)) {
			case 156:
				currencyName = "RMB";
				break;
			case 344:
				currencyName = "HKD";
				break;
			case 446:
				currencyName = "MOP";
				break;
			case 840:
				currencyName = "USD";
				break;
			default:
				currencyName = "";
				break;
			}
		}
		return currencyName;
	}
	/**
	 * Back needs no separate handling, because onKeyDown consumes every key itself.
	 */
	@Override
    public void onBackPressed() {}

    
    @Override
    public void onTimeout() {
       next();
    }
    @Override
    protected  void onPause(){
        super.onPause();
        clearPinpad();
        pinpad.close();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            quit();
        } else {
            next();
        }
        return true;
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
    }
  
}
