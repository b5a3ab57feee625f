/*
 * Blinks one LED of the RF card reader as a waiting signal for clients bound to this service.
 * Binder calls start or stop the LEDWord runnable, which reposts itself on a Handler to alternate
 * the light. Each switch of the light first logs in to the device service and is skipped if login
 * fails. Destroying the service stops the blinking and turns the light off if it is lit.
 */
package com.landicorp.android.unionpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;

public class FinanceService extends Service{
	
	/**
	 * Created while the service is constructed on the main thread, so every LED step posted here
	 * runs on the main looper.
	 */
	private Handler handler = new Handler();
	private LEDWord ledWork = new LEDWord();
	
	private IBinder binder = new IFinanceService.Stub(){

		@Override
		public void stopWaitingLED() throws RemoteException {
			ledWork.stop();
		}
		@Override
		public void startWaitingLED(int sec) throws RemoteException {
			// Holding the LEDWord monitor makes the check and the restart one step; a repeat call
			// with the same period, e.g. 5 while 5000 ms is running, leaves the blink as it is
			// instead of restarting it.
			synchronized (ledWork) {
			if(ledWork.isStarted() && ledWork.getTimeout() == (sec * 1000)){
				
			}else{
				ledWork.stop();
				ledWork.start(sec);
			}
			}
		}	
	};
	
	class LEDWord implements Runnable {
		private boolean isStarted;
		private boolean isTrunOn;
		private int timeout;
		
		@Override
		public synchronized void run() {
			if (!isStarted) {
				return;
			}
			if (!isTrunOn) {
				turnOn();
				startInner(1000 / 5);
			} else {
				turnOff();
				startInner(timeout);
			}
			isTrunOn = !isTrunOn;
		}

		public void turnOn() {
			if (loginDeviceService()) {
				RFCardReader.getInstance().trunOnLed(1);
			}
		}

		public void turnOff() {
			if (loginDeviceService()) {
				RFCardReader.getInstance().trunOffLed(1);
			}
		}

		public synchronized void start(int timeout) {
			turnOn();
			isTrunOn = true;
			this.timeout = timeout * 1000;
			restart();
		}

		public void restart() {
			startInner(timeout);
			isStarted = true;
		}

		public void startInner(int timeout) {
			handler.postDelayed(this, timeout);
		}
		public synchronized void stop() {
			if (isTrunOn) {
				turnOff();
				isTrunOn = false;
			}
			handler.removeCallbacks(this);
			isStarted = false;
		}
		public synchronized boolean isStarted() {
			return isStarted;
		}
		public synchronized int getTimeout() {
			return this.timeout;
		}
	}
	/**
	 * Returns false after printing the stack trace when any of the four login exceptions occurs;
	 * turnOn and turnOff then skip the reader call.
	 */
	private boolean loginDeviceService() {
		try {
			DeviceService.login(this);
			return true;
		} catch (ServiceOccupiedException e) {
			e.printStackTrace();
		} catch (ReloginException e) {
			e.printStackTrace();
		} catch (UnsupportMultiProcess e) {
			e.printStackTrace();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		ledWork.stop();
		super.onDestroy();
	}
}
