/*
 * Defines a binder interface whose one call asks the receiving side to initialize the printer.
 * Stub decodes incoming transactions and runs initPrinter; Proxy sends the call with only the
 * interface token and blocks for the reply. asInterface returns null for a null binder, the local
 * object for a same-process binder, and a Proxy otherwise.
 */
package com.landicorp.android.unionpay.service;

import android.os.IBinder;

/**
 * 打印机的初始化
 */
public interface InitPrinterService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.landicorp.android.unionpay.service.InitPrinterService
	{
		private static final java.lang.String DESCRIPTOR = "com.landicorp.android.unionpay.service.InitPrinterService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.landicorp.android.unionpay.service.InitPrinterService interface,
		 * generating a proxy if needed.
		 */
		public static com.landicorp.android.unionpay.service.InitPrinterService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.landicorp.android.unionpay.service.InitPrinterService))) {
				return ((com.landicorp.android.unionpay.service.InitPrinterService)iin);
			}
			return new com.landicorp.android.unionpay.service.InitPrinterService.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					// Answers the standard descriptor query so the other side can learn which
					// interface this binder implements.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_initPrinter:
				{
					// Throws if the token written by the proxy does not match this descriptor,
					// before any printer work is done.
					data.enforceInterface(DESCRIPTOR);
					this.initPrinter();
					// Marks the reply as exception-free; the proxy reads this marker back with
					// readException.
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.landicorp.android.unionpay.service.InitPrinterService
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
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public void initPrinter() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Blocks until the receiving side returns; an exception it wrote is rethrown
					// by readException, and both parcels are recycled in finally on every path.
					mRemote.transact(Stub.TRANSACTION_initPrinter, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		static final int TRANSACTION_initPrinter = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public void initPrinter() throws android.os.RemoteException;
}
