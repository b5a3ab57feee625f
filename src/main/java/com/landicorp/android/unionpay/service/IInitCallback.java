/*
 * Defines a binder interface with one call that reports whether initialization succeeded. Stub is
 * the receiving side: onTransact checks the interface token, decodes the flag and calls
 * onInitFinish. Proxy is the sending side that writes the flag into a Parcel and waits for the
 * reply. asInterface chooses between the local object and a Proxy.
 */
package com.landicorp.android.unionpay.service;

import android.os.IBinder;

/**
 * 初始化完成，返回其是否成功
 */
public interface IInitCallback extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.landicorp.android.unionpay.service.IInitCallback
	{
		private static final java.lang.String DESCRIPTOR = "com.landicorp.android.unionpay.service.IInitCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.landicorp.android.unionpay.service.IInitCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.landicorp.android.unionpay.service.IInitCallback asInterface(android.os.IBinder obj)
		{
			// A null binder yields null; a binder from the same process returns its local object,
			// so calls skip marshalling, and any other binder is wrapped in a Proxy.
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.landicorp.android.unionpay.service.IInitCallback))) {
				return ((com.landicorp.android.unionpay.service.IInitCallback)iin);
			}
			return new com.landicorp.android.unionpay.service.IInitCallback.Stub.Proxy(obj);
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
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onInitFinish:
				{
					// Throws if the token written by the sender does not match this descriptor,
					// before onInitFinish runs.
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					// The flag travels as an int: the proxy writes 1 or 0, and any non-zero value
					// is read as true.
					_arg0 = (0!=data.readInt());
					this.onInitFinish(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.landicorp.android.unionpay.service.IInitCallback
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
			@Override public void onInitFinish(boolean succ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((succ)?(1):(0)));
					// Flags 0 makes the call wait for the reply, so readException can rethrow an
					// exception the receiving side wrote; the finally block recycles both parcels
					// even if transact throws.
					mRemote.transact(Stub.TRANSACTION_onInitFinish, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		static final int TRANSACTION_onInitFinish = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public void onInitFinish(boolean succ) throws android.os.RemoteException;
}
