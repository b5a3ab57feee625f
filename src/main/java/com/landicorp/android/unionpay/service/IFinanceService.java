/*
 * Defines a two-call binder interface, starting and stopping the waiting LED, together with its
 * Stub and Proxy. A client turns an IBinder into the interface with Stub.asInterface. Inside the
 * same process that call returns the Stub object itself; across processes it returns a Proxy. The
 * Proxy writes the interface token and the arguments into a Parcel and calls transact. onTransact
 * in the Stub checks the token, reads the arguments in the same order and calls the
 * implementation. The Proxy's writes and onTransact's reads must stay in step.
 */
package com.landicorp.android.unionpay.service;

import android.os.IBinder;

/**
 * 等待灯控制服务：FinanceService 实现，FinanceServiceManager 调用
 */
public interface IFinanceService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.landicorp.android.unionpay.service.IFinanceService
	{
		/**
		 * The token that both sides must share. enforceInterface rejects a call whose token is
		 * different.
		 */
		private static final java.lang.String DESCRIPTOR = "com.landicorp.android.unionpay.service.IFinanceService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.landicorp.android.unionpay.service.IFinanceService interface,
		 * generating a proxy if needed.
		 */
		public static com.landicorp.android.unionpay.service.IFinanceService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object is returned directly, so calls inside the same process skip Parcel
			// marshalling altogether.
			if (((iin!=null)&&(iin instanceof com.landicorp.android.unionpay.service.IFinanceService))) {
				return ((com.landicorp.android.unionpay.service.IFinanceService)iin);
			}
			return new com.landicorp.android.unionpay.service.IFinanceService.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers a descriptor query, which lets a caller check what interface the binder
				// implements.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_startWaitingLED:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					// The single int written by the Proxy, read back in the same position.
					_arg0 = data.readInt();
					this.startWaitingLED(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stopWaitingLED:
				{
					data.enforceInterface(DESCRIPTOR);
					this.stopWaitingLED();
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled here, unknown ones included, go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.landicorp.android.unionpay.service.IFinanceService
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			@Override public void startWaitingLED(int sec) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(sec);
					// Flags of 0 make a two-way call, so the caller waits until the reply comes
					// back.
					mRemote.transact(Stub.TRANSACTION_startWaitingLED, _data, _reply, 0);
					// If the service side threw, the exception it wrote into the reply is raised
					// again here.
					_reply.readException();
				}
				finally {
					// Both parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override public void stopWaitingLED() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopWaitingLED, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Codes start at FIRST_CALL_TRANSACTION. Reordering them would break clients that were
		 * built with the old numbering.
		 */
		static final int TRANSACTION_startWaitingLED = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stopWaitingLED = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
	/**
	 * 开始等待灯闪烁：亮 200ms，灭 sec 秒
	 */
	public void startWaitingLED(int sec) throws android.os.RemoteException;
	/**
	 * 停止闪烁并关灯
	 */
	public void stopWaitingLED() throws android.os.RemoteException;
}
