/*
 * Lets the user view and change the "modem.prefix" communication parameter. The current value is
 * loaded into an input limited to 7 characters, and a watcher removes a trailing character
 * whenever that character is not a single byte in UTF-8. The OK button or Enter saves: the value
 * is written, parameters are synced, and a toast confirms, but the screen stays open. Cancel, Back
 * and Clear all go through onTimeout, which finishes with the "back" transition.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.landicorp.android.finance.app.BaseMenuActivity;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.ToastUtil;

/**
 * 设置外线号码
 */
public class SetPrefixActivity extends BaseMenuActivity {
    private FinanceApplication mApplication;

    private EditText editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_input);

        mApplication = (FinanceApplication) getApplication();

        initContentView();

    }

    private void initContentView() {
        ((TextView) findViewById(R.id.text_title)).setText("设置外线号码");

        editor = ((InputView) findViewById(R.id.input_view)).getInputEt();
        String prefix = mApplication.getCommunicationParameter("modem.prefix");
        editor.setText(prefix);
        // The watcher checks only the last character of each change, so non-single-byte characters
        // are removed as they are typed.
        editor.addTextChangedListener(NoChineseTextWatcher);
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up is acted on; key-down returns false and continues through normal key
                // handling.
                if (KeyEvent.ACTION_UP == event.getAction()) // 抬起
                {
                    // 返回
                    if ((KeyEvent.KEYCODE_BACK == keyCode)
                            || (KeyEvent.KEYCODE_CLEAR == keyCode)) {
                        InputMethodManager imm = (InputMethodManager) v
                                .getContext().getSystemService(
                                        INPUT_METHOD_SERVICE);
                        // Back or Clear first closes the soft keyboard if it was open; only when
                        // there was nothing to hide does the screen close.
                        if (!imm.hideSoftInputFromWindow(
                                v.getApplicationWindowToken(), 0))
                            onTimeout();
                        return true;
                    } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
                        InputMethodManager imm = (InputMethodManager) v
                                .getContext().getSystemService(
                                        INPUT_METHOD_SERVICE);
                        // Enter likewise only hides an open keyboard; the prefix is saved on the
                        // press made when no keyboard is showing.
                        if (!imm.hideSoftInputFromWindow(
                                v.getApplicationWindowToken(), 0))
                            savePrefix();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.text_hint)).setText("外线号码：");
        ((TextView) findViewById(R.id.text_hint_bottom)).setText("");
        ((InputView) findViewById(R.id.input_view)).getLabelTv().setText("");

        findViewById(R.id.button_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePrefix();
                    }
                });

        findViewById(R.id.button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTimeout();
                    }
                });

    }

    @Override
    public void onTimeout() {
        finish();
        overridePendingTransition("back");
    }

    /**
     * Saves the field exactly as it stands, including an empty value, and does not close the
     * screen afterwards.
     */
    private void savePrefix() {
        mApplication
                .setCommunicationParameter("modem.prefix", editor.getText().toString());
        mApplication.syncCommunicationParameters();
        ToastUtil.toast("外线号码修改成功!", 1, 0, 340);
    }

    /**
     * 非中文的输入框
     */
    private TextWatcher NoChineseTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String temp = s.toString();
                // Takes the last character; on empty text substring(-1, 0) throws and the catch
                // below ignores it.
                String tem = temp.substring(temp.length() - 1, temp.length());
                byte[] bytes = tem.getBytes("UTF-8");
                // A character whose UTF-8 form is longer than itself is removed, e.g. "中" is 3
                // bytes for 1 char, while a digit such as "9" is 1 byte and stays.
                if (bytes.length != tem.length()) {
                    // Deleting changes the text and fires this watcher again, so the new last
                    // character is checked in turn.
                    s.delete(temp.length() - 1, temp.length());
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the "back" transition after the default back handling finishes the activity.
        overridePendingTransition("back");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Clear are consumed here so they always close the screen through onTimeout.
        if ((KeyEvent.KEYCODE_CLEAR == keyCode)
                || (KeyEvent.KEYCODE_BACK == keyCode)) {
            onTimeout();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
