/*
 * Screen saver that shows a clock refreshed every second and the app version while the base
 * activity searches for cards. A swipe, contactless, inserted or fallback card each runs a
 * pre-sale terminal check, records how the card was read in "cardSearched" (plus tracks 2 and 3
 * for a swipe), then calls next(). Clear or Back quits the app, key 1 opens the e-cash shortcut
 * when the terminal allows it, and key 2 opens the second shortcut. Any other key except
 * app-switch, and any touch before onFinish has run, calls quit(). Manual card entry and the PBOC
 * handler are switched off by returning null or false.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.base.SearchCardActivity;
import com.landicorp.android.unionpay.util.BeepSound;
import com.landicorp.android.unionpay.util.PosStatusUtil;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 屏保.
 */

public class ScreenSaverActivity extends SearchCardActivity {
    private TextView hintView;

    /**
     * Set by onFinish; once true, touches no longer call quit, so a touch during the exit cannot
     * start a second exit.
     */
    private boolean isFinish;

    private TextView timeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_saver);
        // The screen saver clears its inherited timeout so it stays up until a key, touch or card
        // event.
        clearTimeout();

        hintView = (TextView) findViewById(R.id.tv_input_card);
        timeTv = (TextView) findViewById(R.id.splash_textView_time);
        UnionPayApplication application = (UnionPayApplication) getApplication();
        TextView tv_version = (TextView) findViewById(R.id.program_version);
        tv_version.setText("V" + application.getCurrentVersion());
    }

    @Override
    protected EditText getHandInputEdit() {
        // No manual card-number field exists on this screen.
        return null;
    }

    @Override
    protected void onResume() {
        // Ticks every 1000 ms; onInterval is also called once directly so the clock is filled
        // before the first tick.
        setInterval(1000);
        onInterval();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the clock while the screen is not visible; onResume restarts it.
        clearInterval();
        super.onPause();
    }

    /**
     * Formats the current time as year-month-day hours:minutes:seconds with a new formatter on
     * each tick.
     */
    @Override
    public void onInterval() {
        // 刷新屏保上显示的时间
        timeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()));
    }

    @Override
    protected void setHint(String hint) {
        hintView.setHint(hint);
    }

    @Override
    protected void showCardErrorMessage(final String message) {
        ToastUtil.toast(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clear and Back leave with the "quit_app" action, which differs from the plain quit used
        // for other keys.
        if (KeyEvent.KEYCODE_CLEAR == keyCode
                || KeyEvent.KEYCODE_BACK == keyCode) {
            finish("quit_app");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            // Key 1 leaves only if the sale check passes and "ecSupport" is persisted as "true";
            // the key is consumed either way, so it does nothing otherwise. All three readers are
            // stopped before leaving.
            if (checkPosStatus()) {
                // 检测终端开通电子现金后才可以使用电子现金快捷功能
                if ("true".equals(getTransactionContext().getPersistenceValue(
                        "ecSupport"))) {
                    stopHandInput();
                    try {
                        MagCardReader.getInstance().stopSearch();
                        InsertCardReader.getInstance().stopSearch();
                        RFCardReader.getInstance().stopSearch();
                    } catch (RequestException e) {
                        e.printStackTrace();
                    }
                    finish("shortcut_1");
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            // Key 2 leaves with no terminal or e-cash check and falls through to return true.
            finish("shortcut_2");
        } else if (KeyEvent.KEYCODE_APP_SWITCH != keyCode) {
            // Every other key except app-switch dismisses the screen saver, so any key press wakes
            // it.
            quit();
        }
        return true;
    }

    /**
     * 检查POS机是否满足交易流程
     */
    protected boolean checkPosStatus() {
        // Card events proceed only if the terminal passes the pre-transaction check for a sale.
        return PosStatusUtil.checkTransactionBeforeExecute(
                (DefaultTransactionContext) getTransactionContext(), "消费",
                "sale", "1");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch wakes the screen saver until onFinish has run.
        if (!isFinish) {
            quit();
        }
        return true;
    }

    @Override
    protected void stopHandInput() {

    }

    @Override
    protected boolean onHandInput(int keyCode, KeyEvent event) {
        // 不处理手工输入
        return false;
    }

    @Override
    protected boolean onHandInputConfirm() {
        return false;
    }

    @Override
    protected PBOCTransaction.PBOCTransactionHandler getPBOCTransactionHandler() {
        return null;
    }

    @Override
    protected String onFinish(String action) {
        isFinish = true;
        return super.onFinish(action);
    }

    /**
     * 磁卡滑动后处理交易数据。
     */
    @Override
    protected void onMagCardStriped(boolean[] tracksOk, String[] tracks) {
        // Array index 1 holds track 2 and index 2 holds track 3; track 1 is not stored, and a
        // track is stored only when its flag is true.
        if (checkPosStatus()) {
            setContextValue("cardSearched", "磁卡");
            // 刷卡成功
            if (tracksOk[1]) {
                setContextValue("track2", tracks[1]);
            }
            if (tracksOk[2]) {
                setContextValue("track3", tracks[2]);
            }
            next();
        }
    }

    @Override
    protected void onMagCardError(int ret) {
        showCardErrorMessage("刷卡失败，请重试!");
        // A failed swipe shows a toast, beeps twice and turns off the contactless LEDs, leaving
        // the search running.
        BeepSound.getInstance().doubleBeep();
        turnOffRfCardLedAll(true);
    }

    @Override
    protected void onRfCardActivate() {
        if (checkPosStatus()) {
            setContextValue("cardSearched", "非接");
            next();
        }
    }

    @Override
    protected void onRfPhoneCardActivate(RFDriver driver) {

    }

    @Override
    protected void onRfCardError(boolean b, int errorCode) {

    }

    @Override
    protected void onInsertCardPowerup(int i, byte[] bytes) {
        if (checkPosStatus()) {
            setContextValue("cardSearched", "接触");
            next();
        }
    }

    @Override
    protected void onInsertCardError(boolean b, int i) {

    }

    @Override
    protected void onFallback(boolean b) {
        if (checkPosStatus()) {
            setContextValue("cardSearched", "FALLBACK");
            next();
        }
    }

    @Override
    protected void onServiceCrash() {
        reloginDeviceService(0);
    }
}
