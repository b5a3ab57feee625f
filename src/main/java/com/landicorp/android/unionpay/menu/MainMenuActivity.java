/*
 * Serves as the root menu: it lists purchase, void and refund as transactions and opens the
 * pre-auth, offline, manage and other submenus. Back, the timeout and key codes 4 and 28 all leave
 * through the screen-saver transaction instead of closing the menu, and cancel is turned off. When
 * purchase is pressed, it writes card-reading options into the transaction context from the
 * isSupport flags; refund only gets a switchFlag.
 */
package com.landicorp.android.unionpay.menu;

import android.os.Bundle;
import android.view.KeyEvent;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.CommonMenuActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuActivity extends CommonMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		setMenuName("mainMenu");
		setCancelEnabled(false);
		setMenuTitle("主菜单");
		addNewPage();		
		addTransactionItem("消费", "1.消费", R.drawable.main_purchase_state);
		addTransactionItem("消费撤销", "2.撤销", R.drawable.main_cancel_state);
		addTransactionItem("退货", "3.退货", R.drawable.main_refund_state);
		addMenuItem("4.预授权", R.drawable.main_preauth_state,AuthMenuActivity.class);
		addMenuItem("5.离线", R.drawable.main_offline_state,OfflineMenuActivity.class);
		addMenuItem("6.管理", R.drawable.main_mng_state,ManageMenuActivity.class);
		addMenuItem("7.其他", R.drawable.main_other_state,OtherMenuActivity.class);
	}
	
	protected void onNormalItemClick(String buttonName){
	}

	public void addNewPage(){
		addGridView(R.id.menu_pager, R.layout.menu_page, R.id.menu, R.layout.menu_item,
				R.id.item_image, R.id.item_text); 
	}
	
	public void onPageScrolled(int position, float positionOffset,
	        int positionOffsetPixels) {}
	
	public void onBackPressed(){
		switchToScreenSaver();
	}
	
	@Override
	protected void onTimeout() {
	    switchToScreenSaver();
	}
	
	private void switchToScreenSaver(){
	    executeTransaction("屏保");
	}
	
    @Override
    protected boolean onSubMenuTimeout(String menuName, String buttonName) {
        // Returns true for every submenu and button name.
        return true;
    }
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onTransactionContextCreate(int pressedKey, String menuName,
            DefaultTransactionContext context){
	    if(pressedKey == 0){
	        //下面的参数用于控制消费的刷卡方式
                boolean isSupportMobile = isSupport("mbSale");//是否支持读取手机卡
                boolean isSupportQPBOC = isSupport("qpbocSale");//是否支持读取qPBOC卡
                boolean isSupportEC = isSupport("ecSupport");//是否支持读取电子现金
                
                // The boolean is stored as the string "true" or "false".
                context.setValue("supportEC", isSupportEC+"");
                context.setValue("supportPBOCFirst", "true");
                
                // The first two branches set the same value, so the result depends only on qPBOC.
                // Without qPBOC, primIM is "磁卡|接触"; with qPBOC but no mobile support,
                // supportMobile is set to "false"; with both, neither key is written.
                if(!isSupportMobile && !isSupportQPBOC){
                    context.setValue("primIM", "磁卡|接触");
                }else if(!isSupportQPBOC){
                    context.setValue("primIM", "磁卡|接触");
                }else if(!isSupportMobile){
                    context.setValue("supportMobile", "false");
                }
                
                context.setValue("supportMixCard", "true");
	    }else if(pressedKey == 2){
	    	context.setValue("switchFlag", "refund");
	    }
	}
	
	@Override
	protected void checkPosStatus(){
	    super.checkPosStatus();
	}
	
	private void checkLoginState(){
	    // Fixed-width yyyyMMdd digits make string comparison follow calendar order, so compareTo
	    // below zero means the stored login date is earlier than today.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	    String curDate = sdf.format(new Date());
	    
	    FinanceApplication app = (FinanceApplication)getApplication();
            String loginDateStr = app.getApplicationParameter("loginDate");
            if(loginDateStr.compareTo(curDate) < 0){
                // 如果未签到或签到日期小于当前日期
                backToMenu("login");
            }
	}
	
	@Override
	public boolean onKeyDown(int i, KeyEvent keyEvent){
		boolean consumed;
	    switch(i){
	    	// Codes 28 and 4 are KeyEvent.KEYCODE_CLEAR and KEYCODE_BACK; both are consumed and go
	    	// to the screen saver, while other keys go to the base class.
	    	case 28:
	    	case 4:
	    		switchToScreenSaver();
	    		consumed = true;
	    		break;
	    	default:
	    		consumed = super.onKeyDown(i, keyEvent);
	    }
	    return consumed;
	}
	
}
