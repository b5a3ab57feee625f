/*
 * Counts PIN attempts within one transaction. The first call seeds the counter at 1. Later calls
 * drop the entered PIN, set im_pin to "2", show a toast and raise the counter while it is below 3.
 * Once it reaches 3, the call sets error "55" and returns "error".
 */
package com.landicorp.android.unionpay.executable;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.unionpay.util.ToastUtil;

public class ReInputPinCheck {
    public String intercept(TransactionContext context){
    	String std = context.getValue("pinInputTimes");
    	String result = "";
    			
    	if(std==null){
    		std="1";
    		context.setValue("pinInputTimes", std);
    		result = "success";
    	}else{
        	context.setValue("im_pin",String.valueOf(2));
        	context.removeValue("pin");
    		int inputTime = Integer.parseInt(std);
    		int inputLimit = 3;
    		// The first call stores 1, so the second and third calls pass (the counter goes to 2,
    		// then 3) and the fourth returns error.
    		if(inputTime<inputLimit){
    			ToastUtil.toast("密码输入错误, "+ "超过" + inputTime+ "次");
    			inputTime++;
    			context.setValue("pinInputTimes", inputTime+"");
    			result = "success"; 
    		}else{
        		context.setValue("error", "55 密码错");
        		result = "error";
    		}
    	}
    	return result;
    }
}
