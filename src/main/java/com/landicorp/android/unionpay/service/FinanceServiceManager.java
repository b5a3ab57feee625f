/*
 * Keeps one process-wide handle to the finance service binder so any code can start or stop the
 * waiting LED through static calls. Calls do nothing before saveBinder runs or after deleteBinder,
 * and a RemoteException is printed and swallowed.
 */
package com.landicorp.android.unionpay.service;

import android.os.IBinder;
import android.os.RemoteException;

public class FinanceServiceManager {
	
	private static IFinanceService service = null;

	public static void startWaitingLED(int sec) {
        if(service!=null){
            try {
                service.startWaitingLED(sec);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopWaitingLED() {
        if(service!=null){
            try {
                service.stopWaitingLED();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void saveBinder(IBinder binder) {
		service = IFinanceService.Stub.asInterface(binder);
	}
    public static void deleteBinder() {
		service = null;
	}
}
