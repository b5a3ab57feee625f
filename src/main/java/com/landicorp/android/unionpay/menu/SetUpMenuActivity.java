/*
 * Builds the settings menu: two grid pages of setup entries, each opening a settings activity,
 * with a row of two dots that track and select the page. onPageSelected highlights the dot of the
 * current page, and clicking a dot scrolls to its page through where(). onKeyDown watches for a
 * hidden six-key sequence that switches log output to the serial port. keySequenceIndex and the
 * endKeySequence reset, posted on the idle handler, are the state shared between key presses. The
 * screen finishes itself after 60 seconds without input.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;
import com.landicorp.android.unionpay.setup.SetCommActivity;
import com.landicorp.android.unionpay.setup.SetMKeyActivity;
import com.landicorp.android.unionpay.setup.SetMerchantActivity;
import com.landicorp.android.unionpay.setup.SetOtherActivity;
import com.landicorp.android.unionpay.setup.SetPwdActivity;
import com.landicorp.android.unionpay.setup.SetSwitchActivity;
import com.landicorp.android.unionpay.setup.SetSystemActivity;
import com.landicorp.android.unionpay.util.LogMsgHandler;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.Arrays;
import java.util.List;

public class SetUpMenuActivity extends CommonMenuActivity {
    private ViewGroup group;
    private ImageView imageView;
    private ImageView[] imageViews;
    private int indicatorNum;
    /**
     * Key codes that must be pressed in this order, each within keySequenceTimeout of the previous
     * one.
     */
    private List<Integer> keySequence = Arrays.asList(16, 7, 15, 7, 15, 16);
    /**
     * Position in keySequence of the last matched key. -1 means nothing is matched yet, so the
     * next expected key is always keySequence.get(keySequenceIndex + 1).
     */
    private int keySequenceIndex = -1;
    private int keySequenceTimeout = 1000; //ms
    /**
     * Resets the match. It runs directly when a key breaks the sequence or completes it, and it is
     * posted on the idle handler to expire a partial match.
     */
    private Runnable endKeySequence = new Runnable() {
        public void run() {
            keySequenceIndex = -1;
        }
    };

    /* ************************************************************************
     * onKeyDown(): A hidden key sequence switches log output to the serial port.
     * ************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // A wrong key resets the match and goes to the base handler. It is not tested as the first
        // key of a new sequence, so after a miss the user must start over with the first code.
        if(keyCode != keySequence.get(keySequenceIndex+1)){
            /* Sequence broken; clean up and forward the key code. */
        	endKeySequence.run();
            return super.onKeyDown(keyCode, event);
        }

        // Cancels the timeout posted for the previous key, so the 1000 ms window restarts from
        // this press.
        getIdleHandler().removeCallbacks(endKeySequence);

        /* Next event in the sequence. */
        if(keySequenceIndex+1 == keySequence.size()-1){
        	endKeySequence.run();
        	LogMsgHandler.getInstance().outputLogToSerialPort("USBD");
			return true;
        }else{
        	// Expires the partial match if the next key does not arrive within keySequenceTimeout.
        	getIdleHandler().postDelayed(endKeySequence, keySequenceTimeout);
        	keySequenceIndex++;
        	return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimeout(60);

        setContentView(R.layout.setup_menu);
        
        enableShortcut();

        // The first page holds six entries and the second page, started by the next addNewPage
        // call, holds one. The dot indicator below is built for exactly these two pages.
        addNewPage();
        addMenuItem("商户参数设置", R.drawable.set_merchant_state, SetMerchantActivity.class);
        addMenuItem("交易管理设置", R.drawable.set_trans_state, SetSwitchActivity.class);
        addMenuItem("系统参数设置", R.drawable.set_system_state, SetSystemActivity.class);
        addMenuItem("通讯参数设置", R.drawable.set_comm_state, SetCommActivity.class);
        addMenuItem("密钥管理", R.drawable.set_masterkey_state, SetMKeyActivity.class);
        addMenuItem("密码管理", R.drawable.set_pwd_state, SetPwdActivity.class);
        
        addNewPage();
        addMenuItem("其他功能设置", R.drawable.set_other_state, SetOtherActivity.class);
        
        //初始化点点
        imageViews = new ImageView[2];
        
        // Adds one dot per page, each with 5-pixel side margins. Dot 0 starts selected to match
        // the first page shown.
        group = (ViewGroup) findViewById(R.id.hintPointGroup); 
        for (indicatorNum = 0; indicatorNum < 2; indicatorNum++) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setMargins(5, 0, 5, 0);
            imageView = new ImageView(this);
            imageView.setLayoutParams(layout);
            imageViews[indicatorNum] = imageView;
            
            if (indicatorNum == 0) {
                imageViews[indicatorNum].setBackgroundResource(R.drawable.point_selected);
            } else {
                imageViews[indicatorNum].setBackgroundResource(R.drawable.point_normal);
            }

            imageViews[indicatorNum].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // where() returns the clicked dot's position in imageViews, which is also the
                    // page number to scroll to.
                    scrollToPage(where(imageViews, (ImageView) v));
                }
            });
            group.addView(imageViews[indicatorNum]);
        }
    }
    
    @Override
    protected void onResume() {
        // Clears any toast still on screen when this menu returns to the foreground, before the
        // base class resumes.
        ToastUtil.cancel();
        super.onResume();
    }

    @Override
    protected void onNormalItemClick(String buttonName) {
    }

    
    @Override
    protected boolean onTransactionItemClick(String buttonName) {
        // Returns true without acting; this screen adds only menu items, no transaction items.
        return true;
    }

    
    public void addNewPage(){
        addGridView(R.id.menu_pager, R.layout.setup_menu_page, R.id.menu, R.layout.setup_menu_item,
                R.id.item_image, R.id.item_text);
    }
    
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    
    /**
     * On idle timeout the activity is simply finished.
     */
    @Override
    protected void onTimeout() {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Linear search by reference that returns -1 when the view is not in the array. Every dot's
     * listener passes a view taken from this array.
     */
    private int where(ImageView[] imageviews, ImageView imageview){
        for (int i = 0; i < imageviews.length; ++i) {
            if (imageviews[i] == imageview) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public void onPageSelected(int pageNo) {
        // pageNo must be 0 or 1, the index range of imageViews. The selected dot is set on every
        // pass and each other dot is reset to normal; the base class gets the event afterwards.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[pageNo].setBackgroundResource(R.drawable.point_selected);
            if (pageNo != i) {
                imageViews[i].setBackgroundResource(R.drawable.point_normal);
            }
        }
        super.onPageSelected(pageNo);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window type once the window is attached, after the base class has handled the
        // attach.
        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
    }
}
