/*
 * Edits merchant parameters behind a single menu entry: merchant ID, terminal ID, merchant name,
 * English name and sub-application name. Enter on any item runs checkValue, which validates every
 * item while the right pane is shown. If the merchant or terminal ID differs from the stored
 * value, a password dialog (id 0) must succeed before anything is saved; otherwise savePara runs
 * at once. savePara writes each item and then calls the base class's savePara.
 */
package com.landicorp.android.unionpay.setup;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SetMerchantActivity extends CommonSetupActivity {

    private List<SettingItem> items;
    private FinanceApplication mApplication;
    private LinearLayout layout;
    private LinearLayout layoutLeft;
    private LayoutInflater inflater;
    private SetupUIHandler handler;
    private View mainView;
    private String oldMerchantId, oldTerminalId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        mainView = inflater.inflate(R.layout.set_normal_layout, null);
        layout = (LinearLayout) mainView.findViewById(R.id.layout);
        items = new ArrayList<SettingItem>();
        mApplication = (FinanceApplication) getApplication();
        handler = getHandler();
        // initView must come after layout, items and mApplication are set, because addItems uses
        // all three.
        initView();
    }

    @Override
    protected void onResume() {
        // Cancels any toast still on screen when the activity comes back.
        ToastUtil.cancel();
        super.onResume();
    }

    @Override
    protected void initView() {
        this.setTitle("商户参数设置");

        addItems();
        addImage(new Integer[]{R.drawable.set_merchant_para_normal}, new Integer[]{R.drawable.set_merchant_para_hover},
                new Integer[]{R.drawable.set_merchant_para_state});
        setLayRight(mainView);
        setListener(new ItemClickListener() {

            public void clickItem(int postion) {
                // With only one menu entry, any click simply shows the right pane.
                handler.showLayRight();
            }
        });
        super.initView();
    }


    // 添加商户号 终端号 商户名称
    private void addItems() {

        items.add(new EditItem(this, mApplication, "商户号", "merchantId",
                EditView.COLOR[0]) {

            public boolean checkValue() {
                boolean result = true;
                // The merchant ID must be exactly 15 characters; the 15 in initView matches this
                // length.
                if (getEditView().getInputEt().getText().length() != 15) {
                    result = false;
                    setErrorInfo("请输入15位商户号");
                } else
                    result = super.checkValue();
                return result;

            }

            public void initView() {
                setEditProperty(5, 15);
                super.initView();
            }
        });
        items.add(new EditItem(this, mApplication, "终端号", "terminalId",
                EditView.COLOR[1]) {

            public boolean checkValue() {
                boolean result = true;
                // The terminal ID must be exactly 8 characters before the base check runs.
                if (getEditView().getInputEt().getText().length() != 8) {
                    result = false;
                    setErrorInfo("请输入8位终端号");
                } else
                    result = super.checkValue();
                return result;

            }

            public void initView() {
                setEditProperty(5, 8);
                super.initView();
            }
        });
        // The three name items do not override checkValue, so they use EditItem's own check.
        items.add(new EditItem(this, mApplication, "商户名",
                "merchantName", EditView.COLOR[0]) {


            public void initView() {
                setEditProperty(InputType.TYPE_CLASS_TEXT, 40);
                super.initView();
            }
        });
        items.add(new EditItem(this, mApplication, "英文名",
                "merchantNameEn", EditView.COLOR[1]) {


            public void initView() {
                setEditProperty(InputType.TYPE_CLASS_TEXT, 40);
                super.initView();
            }
        });

        items.add(new EditItem(this, mApplication, "子应用名",
                "dlmName", EditView.COLOR[0]) {


            public void initView() {
                setEditProperty(InputType.TYPE_CLASS_TEXT, 40);
                super.initView();
            }
        });
        // Items are listed in a fixed order; checkValue relies on the merchant ID being item 0 and
        // the terminal ID item 1.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setListener(new SettingItem.SettingItemListener() {
                @Override
                public void onKeyEnterPressed() {
                    checkValue();
                }

                @Override
                public void onKeyCancelPressed() {
                    onBackPressed();
                }
            });
            layout.addView(items.get(i).getEditView());
        }
    }



    @Override
    protected void checkValue() {
        // Enter is ignored unless the right pane is showing; the first failing item's error is
        // shown, and nothing is saved.
        if (handler.isRightShown()) {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).checkValue()) {
                    ToastUtil.toast(items.get(i).getErrorInfo());
                    return;
                }
            }

            oldMerchantId = mApplication.getApplicationParameter("merchantId");
            oldTerminalId = mApplication.getApplicationParameter("terminalId");
            // Compares the entered IDs with the stored ones; for example, stored terminal ID
            // "12345678" and entered "12345679" opens the password dialog instead of saving.
            if (!oldMerchantId.equals(items.get(0).getEditView().getInputEt().getText().toString())
                    || !oldTerminalId.equals(items.get(1).getEditView().getInputEt().getText().toString()))
                showDialog(0);
            else
                savePara();
        }
    }

    @Override
    public void savePara() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).savePara();
        }
        // The base class's savePara runs after every item has written its own value.
        super.savePara();

        ToastUtil.toast("商户参数修改成功");
    }

    protected Dialog onCreateDialog(final int id) {
        // Builds a one-field password dialog; OK saves only when the entry is 6 characters long
        // and equals the stored safePwd.
        final List<String> texts = new ArrayList<String>();
        texts.add("请输入安全密码：");
        final CustomDialog dialog = new CustomDialog(this, 1);

        dialog.setLabelText(texts);
        dialog.setEditProperty(0, 3, 6);
        dialog.setOnClickListener(new CustomDialog.OnClickListener() {
            @Override
            public void onOkClicked() {
                String dlog_pwd = dialog.getInputEt(0).getText().toString();
                if (dlog_pwd.length() != 0 && dlog_pwd.length() == 6 && dlog_pwd.equals(mApplication.getApplicationParameter("safePwd"))) {
                    // removeDialog runs before the save, so a later showDialog(0) builds a fresh
                    // dialog through this method.
                    removeDialog(id);
                    savePara();
                } else {
                    ToastUtil.toast("安全密码错误!", 1, 110, 340);
                    // On a wrong password the field is cleared and the dialog stays open for
                    // another try.
                    dialog.getInputEt(0).setText("");
                }
            }

            @Override
            public void onCancelClicked() {
                removeDialog(id);
            }
        });
        return dialog;
    }

    @Override
    protected List<SettingItem> getItems() {
        return items;
    }
}
