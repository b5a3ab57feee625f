/*
 * Scans barcodes through one shared instance. start sends request 1537 with the timeout and
 * installs a private listener for event 1281. That listener uninstalls itself on its first event
 * and forwards either a GBK-decoded barcode or an error code to the OnScanListener set by
 * setOnScanListener. Request failures in start, stop and setParameter are reported through onCrash
 * rather than thrown.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 系统内置扫描的监听接口
 * */
public class InnerScanner {
	/**
	 * One listener object serves every start and forwards to whatever onScan holds when the event
	 * arrives.
	 */
	private OnScanInnerListener onScanInner = new OnScanInnerListener();
	/**
	 * While this is null, scan results and crash reports are received but dropped.
	 */
	private OnScanListener onScan = null;
	private static InnerScanner instance = new InnerScanner();

	public static InnerScanner getInstance() {
		return instance;
	}
	
	public void start(int timeOut){
		Parcel data = Parcel.obtain();
		data.writeInt(timeOut);
		try {
			MasterController.getInstance().installListener(onScanInner);
			// If this request throws, the listener installed just before it is uninstalled again
			// before onCrash is reported.
			MasterController.getInstance()
					.request(1537, data, null, onScanInner);
		} catch (RequestException e) {
			// 请求失败时通知回调onCrash
			MasterController.getInstance().uninstallListener(onScanInner);
			onScanInner.onCrash();
		} finally {
			data.recycle();
		}	
	}
	
	public void stop(){
		Parcel resultData = Parcel.obtain();
		try {
			// No data is sent and the reply is discarded. Only a failure is reported, through
			// onCrash.
			MasterController.getInstance().request(1538, null, resultData);
		} catch (RequestException e) {
			onScanInner.onCrash();
		} finally{
			resultData.recycle();
		}	
	}
	
	/**
	 * 设置立刻扫描的监听事件。
	 * 
	 * @param onScanListener 监听事件。
	 */
	public void setOnScanListener(OnScanListener onScanListener) {
		this.onScan = onScanListener;
	}

	/**
	 * 停止监听事件。
	 */
	public void stopListen() {
		// Only drops the callback. A running scan is not stopped, and its result is read and
		// discarded.
		setOnScanListener(null);
	}
	
	/**
	 * 设置参数。
	 * @param param 待设置的参数。
	 * 
	 * @return 返回0表示成功。非0表示失败。
	 */
	public int setParameter(byte[] param) {
		Parcel data = Parcel.obtain();
	    data.writeByteArray(param);
	    Parcel resultData = Parcel.obtain();
	    // Stays -1 when the request throws, and otherwise becomes the first int of the reply.
	    int result = -1;
	    try {
	    	MasterController.getInstance().request(
	            1539,
	            data, resultData);
	    	result = resultData.readInt();
	    } catch (RequestException e) {
	    	 onScanInner.onCrash();
	    } finally{
	    	data.recycle();
	        resultData.recycle();
	    } 
	     return result;
	}
	
	public interface OnScanListener {
		/**
		 * 底层调用异常或服务异常
		 */
		int ERROR_FAIL = 143;
		/**
		 * 调用超时
		 */
		int ERROR_TIMEOUT = 3;

		/**
		 * 返回成功扫描到的条码数据
		 */
		void onScanSuccess(String value);

		/**
		 * 返回扫描错误的错误码
		 */
		void onScanFail(int error);

		/**
		 * 提供需要时实现返回服务崩溃的函数
		 */
		void onCrash();
	}

	private class OnScanInnerListener extends RemoteListener {

		public OnScanInnerListener() {
		}

		public final int getEventId() {
			return 1281;
		}

		protected final void onListened(Parcel resultData) {
			// Uninstalled before the result is read, so each start delivers at most one result.
			MasterController.getInstance().uninstallListener(this);
			int result = resultData.readInt();
			// Status 0 means success and is followed by the barcode bytes, which are decoded as
			// GBK.
			if (result == 0) {
				String barcodeString = StringUtil.fromGBK(resultData.createByteArray());
				onScanSuccess(barcodeString);
			} else {
				onScanFail(result);
			}
		}
		
		public void onScanSuccess(String value) {
			if(onScan != null) onScan.onScanSuccess(value);
		}
		
		public void onScanFail(int error) {
			if(onScan != null) onScan.onScanFail(error);
		}
		
		public void onCrash(){
			if(onScan != null) onScan.onCrash();
		}
	}	
}
