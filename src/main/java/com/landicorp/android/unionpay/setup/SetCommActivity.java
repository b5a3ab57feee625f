/*
 * Edits communication parameters on two pages chosen from a left menu. Position 0 builds
 * host-parameter items through SetCommLayout, and position 1 builds TPDU, timeout and keep-alive
 * items here. The items field holds the current page's items and mCurrentUI records which page
 * that is. Pressing Enter on any item runs checkValue, which validates only while the right pane
 * is shown and stops at the first failing item. savePara then writes every item, adds the host
 * parameters on page 0, and syncs the communication parameters.
 */
package com.landicorp.android.unionpay.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SetCommActivity extends CommonSetupActivity {
  private int mCurrentUI;  //0:主机参数 1：TPDU
  private FinanceApplication mApplication;
  private LinearLayout layoutLeft;
  private LayoutInflater inflater;

  private View mainView;
  private LinearLayout layout;
  private List<SettingItem> items;
  private SetCommLayout commLayout;
  private View view;
  private SetupUIHandler handler;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inflater = LayoutInflater.from(this);
    mainView = inflater.inflate(R.layout.set_normal_layout, null);
    layout = (LinearLayout) mainView.findViewById(R.id.layout);
    items = new ArrayList<SettingItem>();
    mApplication = (FinanceApplication) getApplication();
    handler = getHandler();
    // initView must come last, because addCommItems uses layout, items and mApplication, which are
    // set on the lines above.
    initView();
  }

  @Override
  protected void onResume() {
    ToastUtil.cancel();
    super.onResume();
  }

  @Override
  protected void initView() {
    this.setTitle("通讯参数设置");
    addCommItems();
    // The normal, hover and state arrays give one image per menu entry, in the same order as the
    // positions handled in clickItem.
    addImage(new Integer[]{R.drawable.set_comm_para_normal, R.drawable.set_comm_other_normal}, new Integer[]{
        R.drawable.set_comm_para_hover, R.drawable.set_comm_other_hover},
    new Integer[]{R.drawable.set_comm_para_state, R.drawable.set_comm_other_state});
    setLayRight(mainView);
    setListener(new ItemClickListener() {

      public void clickItem(int postion) {
        switch (postion) {
          case 0:
            addCommItems();
            break;
          case 1:
            addTpduItems();
            break;
        }
        // Each click rebuilds the chosen page from scratch, even if it is already showing, and
        // then slides the right pane in.
        handler.showLayRight();
      }
    });
    super.initView();
  }

  /**
   * Passed to SetCommLayout; on what 0 it re-reads commLayout's items and attaches the
   * Enter/Cancel listener to each, so items the layout hands out later still route Enter to
   * checkValue; what 1 does nothing.
   */
  Handler mhandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          items = commLayout.getItems();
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
          }
          break;
        case 1:
          break;
      }

      super.handleMessage(msg);
    }
  };

  protected void addTpduItems() {
    // Clears the previous page's items and views, then the three items below are appended to items
    // and their views are added to layout in order.
    updateUI(1);

    items.add(new CommEditItem(this, mApplication, "TPDU：", "tpdu", EditView.COLOR[0]) {
      @Override
      public boolean checkValue() {
        boolean result = true;
        // The TPDU must be exactly 10 characters; the base check runs only after the length
        // passes, so a 9-character entry fails here with its own error.
        if (getEditView().getInputEt().getText().length() != 10) {
          result = false;
          setErrorInfo("请输入10位TPDU");
        } else
          result = super.checkValue();
        return result;
      }

      public void initView() {
        setEditProperty(InputType.TYPE_CLASS_NUMBER, 10);
        super.initView();
      }
    });
    items.add(new CommEditItem(this, mApplication, "超时时间：", "timeout", EditView.COLOR[1]) {

      @Override
      public boolean checkValue() {
        boolean result = true;
        String mTimeout = getEditView().getInputEt().getText().toString();
        int mTime;
        try {
          // Empty or non-numeric text gives 0 and is rejected; with the 2-digit limit below, only
          // 1 to 99 reaches the base check (for example, "30" passes and "0" fails).
          mTime = Integer.parseInt(mTimeout);
        } catch (NumberFormatException e) {
          // empty or non-numeric input counts as an invalid timeout
          mTime = 0;
        }
        if (mTime == 0) {
          result = false;
          setErrorInfo("请正确输入超时时间");
        } else
          result = super.checkValue();
        return result;
      }

      public void initView() {
        setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
        super.initView();
      }
    });


    items.add(new SpinnerItem(this, mApplication, "是否支持长链接", "keep_alive", EditView.COLOR[0]) {
      @Override
      public void initView() {
        String[] flag = new String[]{"否", "是"};
        setSpinnerItems(flag);
        Spinner spinner = getEditView().getSpinner();
        // Index 1 is selected only when the stored keep_alive value is exactly "true"; any other
        // value, or none at all, selects 0.
        spinner.setSelection("true".equals(SetCommActivity.this.mApplication.getCommunicationParameter("keep_alive")) ? 1 : 0);
        spinner.setFocusable(false);
      }

      @Override
      public void savePara() {
        // Stores the selection back as the string "true" for position 1 and "false" otherwise, the
        // same form initView reads.
        SetCommActivity.this.mApplication.setCommunicationParameter("keep_alive", getEditView().getSpinner().getSelectedItemPosition() == 1 ? "true" : "false");
      }
    });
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

  /**
   * Page 0 creates a new SetCommLayout each time it is chosen, and adds its view to layout as one
   * block rather than one view per item.
   */
  protected void addCommItems() {
    updateUI(0);
    commLayout = new SetCommLayout(this);
    commLayout.setApplication(mApplication);
    commLayout.setHandler(mhandler);
    view = commLayout.getView();
    items = commLayout.getItems();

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
    }
    layout.addView(view);
  }

  private void updateUI(int pos) {
    // The old page's items are cleared before mCurrentUI changes and before layout is emptied.
    clearItems(items);
    mCurrentUI = pos;
    layout.removeAllViews();
  }

  @Override
  protected void checkValue() {
    // Enter is ignored unless the right pane is showing.
    if (handler.isRightShown()) {
      // The comm-type checks read commLayout on either page; it exists because initView always
      // builds page 0 first.
      if (TerminalInfo.getInstance().isPortDevice() && "eth".equals(commLayout.getCommType())) {
        ToastUtil.toast("该机器不支持以太网");
      } else if (TerminalInfo.getInstance().isPortDevice() && "modem".equals(commLayout.getCommType())) {
        ToastUtil.toast("该机器不支持MODEM");
      } else {
        switch (mCurrentUI) {
          case 0:
            // Page 0 re-reads the list from commLayout so that validation covers the items the
            // layout currently holds.
            items = commLayout.getItems();
            break;
          case 1:
            break;
        }
        for (int i = 0; i < items.size(); i++) {
          if (!items.get(i).checkValue()) {
            ToastUtil.toast(items.get(i).getErrorInfo());
            return;
          }
        }
        // Runs only if every item passed; otherwise the first failing item's error is shown and
        // nothing is saved.
        savePara();
      }
    }
  }


  @Override
  public void savePara() {
    for (int i = 0; i < items.size(); i++) {
      items.get(i).savePara();
    }
    // Host parameters are saved only on page 0, after the per-item saves and before the sync.
    if (mCurrentUI == 0) {
      commLayout.saveHostPara();
    }
    mApplication.syncCommunicationParameters();
    ToastUtil.toast("通讯参数修改成功");
  }

  @Override
  protected void onDestroy() {
    clearItems(items);

    // Besides the current items, this clears commLayout's item groups for indices 0 to 5.
    clearItems(commLayout.getItems(1));
    clearItems(commLayout.getItems(2));
    clearItems(commLayout.getItems(4));
    clearItems(commLayout.getItems(5));
    clearItems(commLayout.getItems(3));
    clearItems(commLayout.getItems(0));

    super.onDestroy();
  }
}
