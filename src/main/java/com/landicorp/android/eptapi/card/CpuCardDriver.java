/*
 * Sends an APDU to a processor card asynchronously. exchangeApdu registers the caller's listener
 * and fires the request with that listener as the reply target. The listener later unregisters
 * itself and splits the event into success bytes or an error code. Subclasses fix the request code
 * and port in the constructor, and at most one exchange per driver is pending, tracked by the
 * saved listener ID.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
* CPU卡,处理器卡.
* <br>
*
*/
public abstract class CpuCardDriver<T extends CpuCardDriver.OnExchangeListener> implements CpuCardInterface<T>
{
	
	/**
	* 发送APDU指令给处理器卡,处理器卡返回的数据通过回调listener返回.
	* @param	apdu APDU指令
	* @param	listener 监听
	* @throws 	RequestException
	* @see 		CpuCardInterface.OnExchangeListener
	*/
	@Override
	public synchronized void exchangeApdu
					(
							byte[] apdu,
							T listener
					) 
					throws RequestException
	{
		// The call does nothing when listener is null or an earlier listener is still registered
		// under the saved ID, so a second exchange sent before the first reply is dropped without
		// error.
		if(null != listener 
				&& null == ServiceVariable.getListener(mOnExchangeListenerID))
		{

			mOnExchangeListenerID = ServiceVariable.saveListener(listener);
			
			Parcel p = Parcel.obtain();
			p.writeByteArray(StringUtil.getGBK(mPort));
			p.writeByteArray(apdu);
			
			// Driver and port are set before installing the listener, because onListened needs the
			// driver to unregister and onResponse compares the event's port with this one.
			listener.setDriver(this);
			listener.setPortName(mPort);
			MasterController.getInstance().installListener(listener);
			try
			{
				MasterController.getInstance().request
				(
						mExchangeCode, 
						p,
						listener
				);
			}
			catch(RequestException e)
			{
				// On a failed request the listener is removed again so the next exchange is not
				// blocked.
				stopListenExchange();
				throw e;
			}
			finally
			{
				p.recycle();
			}
			
		}
		
	}
	
	private String mPort = null;

	/**
	 * Holds the ID returned by ServiceVariable.saveListener for the pending exchange;
	 * stopListenExchange removes it, which frees the driver for the next call.
	 */
	private int mOnExchangeListenerID = 0;
	
	private int mExchangeCode = 0;

	/*
	 * 由子类设置交互请求码和端口
	 */
	protected CpuCardDriver(
			int exchangeCode, 
			String port
	)
	{
		
		mExchangeCode = exchangeCode;
		
		mPort = port;
		
	}
	
	/*
	 * 由下层调用
	 */
	protected synchronized void stopListenExchange()
	{
		RemoteListener listener 
				= ServiceVariable.removeListener(mOnExchangeListenerID);
		if(null != listener) 
		{
			MasterController.getInstance().uninstallListener
					(
							listener
					);
		}
	}
	
	/**
	 * Cpu卡交互监听实体，判断数据交互是否成功<br/>
	 *<br/>
	 */
	public static abstract class OnExchangeListener 
				extends CpuCardInterface.OnExchangeListener
	{
		
		private CpuCardDriver<? extends OnExchangeListener> mDriver;
		
		private String mPortName = null;
		
		OnExchangeListener(){}
		
		@Override
		protected final void onListened(Parcel p)
		{
			
			/*停止监听*/
			if(null != mDriver)
			{
				// Listening stops before the port check, so even an event for another port ends
				// this exchange.
				mDriver.stopListenExchange();
				onResponse(p);
			}
			
		}
		
		protected void setDriver(CpuCardDriver<? extends OnExchangeListener> driver)
		{
			mDriver = driver;
		}
		
		protected final void onResponse(Parcel p)
		{
			// The reply layout is port name, int result, then the response bytes, which are read
			// only when checkResult accepts the result.
			String eventPortName = p.readString();
			
			/*监听端口不一致, 丢弃事件*/
			if(!eventPortName.equals(mPortName))
			{
				return;
			}
			
			int res = p.readInt();
			
			if(checkResult(res))
			{
				onSuccess(p.createByteArray());
			}
			else
			{
				onFail(res);
			}
			
		}
		
		protected final void setPortName(String portName)
		{
			mPortName = portName;
		}
		
		/**
		 * 独立出来，使得子类可以覆盖该方法， 来对错误码进行映射
		 * 
		 * @param res 错误码
		 * @return 是否成功
		 */
		protected boolean checkResult(int res)
		{
			return res == 0;
		}
		
		protected abstract void onSuccess(byte[] buffer);
		
		protected abstract void onFail(int errorCode);
		
	}
	
}
