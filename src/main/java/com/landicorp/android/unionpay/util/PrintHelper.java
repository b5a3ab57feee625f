/*
 * Starts printer-status waiting only on terminals without a built-in printer; when a built-in
 * printer is present, tryToPrint calls nothing on the listener.
 */
package com.landicorp.android.unionpay.util;

import com.landicorp.android.unionpay.setup.TerminalInfo;

/**
 * 打印帮助类
 *
 */
public class PrintHelper {

	/**
	 * 尝试打印
	 * 
	 * @param printerListener
	 */
	public  void tryToPrint(PrinterListener printerListener) {
		if (!TerminalInfo.getInstance().hasInnerPrinter()) {
			// 若无内置打印机，进行状态监听
			printerListener.waitForGettinngStatus();
		}
	}
	
	/**
	 * Of these callbacks, tryToPrint calls only waitForGettinngStatus.
	 */
	public interface PrinterListener{
		
		void waitForGettinngStatus();
		
		void afterGettingStatus();
		
		void onNormalStatus();
		
		void onErrorStatus(int error);
	}
}
