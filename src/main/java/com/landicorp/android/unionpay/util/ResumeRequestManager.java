package com.landicorp.android.unionpay.util;

import android.util.Log;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;

/**
 * 打印机管理类
 *
 */
public class ResumeRequestManager {
	
	public ResumeRequestManager() {
			
	}
	
	/**
	 * 恢复打印机状态
	 * 
	 * @param listener
	 */
	public void resume(PrinterActionListener listener) {
		try {
			int status = Printer.getInstance().getStatus();
			Log.d("Linyt", "=======ResumeRequestManager status:" + status);
			// Status 0 is the only normal state; every other code goes to onErrorStatus unchanged.
			if(status == 0)
				listener.onNormalStatus();
			else
				listener.onErrorStatus(status);
		} catch (RequestException e) {
			// On RequestException the status cannot be read, so onErrorStatus is reported with -1.
			e.printStackTrace();
			listener.onErrorStatus(-1);
		}		
	}
	
	/**
	 * 打印机状态回调接口
	 *
	 */
	public interface PrinterActionListener {
		
		void onNormalStatus();
		
		void onErrorStatus(int status);
	}
}
