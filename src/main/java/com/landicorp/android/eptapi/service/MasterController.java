/*
 * Client-side gateway to a device control service reached over Android binder: a single instance
 * logs the app in with its package name and an observer binder, then forwards numbered requests
 * and returns replies. Request codes are built by OR-ing a group offset with a small index; codes
 * with the top bit set go to a separate extend service. The main service binder is cached, linked
 * to a death recipient, and dropped when the service dies or a transaction fails. On logout,
 * service death or a forced quit, listener registrations in the observer binder and in
 * ServiceVariable are cleared together with the login flag.
 */
package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;

public class MasterController implements ApplicationController
{

    /**
     * Group offsets are combined with an index by bitwise OR, so the index must stay inside the
     * low bits the offset leaves free. For example, RFREADER_SET_PARAM is 0x200 | 0xf = 0x20f.
     */
    private static final int PRINTER_OFF = 0x00000100;
    private static final int RFREADER_OFF = 0x00000200;
    /**
     * The card-slot groups below share the 0x300 block and differ in the second hex digit, e.g.
     * INSERTCARD_SIM4442_CHECKDATA = 0x310 | 0xa = 0x31a.
     */
    private static final int INSERTCARD_READER_OFF = 0x00000300;
    private static final int INSERTCARD_SIM4442_OFF = 0x00000310;
    private static final int INSERTCARD_SIM4428_OFF = 0x00000320;
    private static final int INSERTCARD_AT24CXX_OFF = 0x00000340;
    private static final int INSERTCARD_AT1604_OFF = 0x00000330;
    public static final int INSERTCARD_AT1608_OFF = 0x00000350;
    private static final int IDCARD_OFF = 0x00000700;
    /**
     * Because this offset is zero, the magnetic-card codes are just their indices, 1 and 2.
     */
    private static final int MAG_CARD_OFF = 0x00000000;
    private static final int PACKET_OFF = 0x00000500;
    private static final int SCANNER_OFF = 0x00000600; 
    private static final int CASHBOX_OFF = 0x00000400;
    private static final int OTHER_OFF = 0x00FF0000;

    // Requests with this bit go to the extend service
    private static final int EXTEND_REQUEST_MASK = 0x80000000;
    // Extend requests with this bit also pass the observer binder
    private static final int EXTEND_NEED_BINDER_MASK = 0x40000000;

	/**
	 * OTHER_OFF's bits are already set in 0x00FF0001, so the OR leaves the value unchanged at
	 * 0x00FF0001.
	 */
	public static final int USE_DEFAULT_IME = 0x00FF0001 | OTHER_OFF;

	public static final int MAG_SEARCH_CARD = MAG_CARD_OFF | 0x00000001;
	public static final int MAG_STOP_SEARCH = MAG_CARD_OFF | 0x00000002;

	public static final int PRINTER_START_PRINT = PRINTER_OFF | 0x00000001;

	public static final int PRINTER_GET_STATUS = PRINTER_OFF | 0x00000002;

	public static final int RFREADER_SEARCH_CARD = RFREADER_OFF | 0x00000001;

	public static final int INSERTCARD_CPU_POWERUP = INSERTCARD_READER_OFF | 0x00000005;

	public static final int INSERTCARD_SIM4442_POWERUP = INSERTCARD_SIM4442_OFF | 0x00000001;

	public static final int INSERTCARD_STOP_SEARCH = INSERTCARD_READER_OFF | 0x00000002;
	public static final int INSERTCARD_SIM4428_CHECKDATA = INSERTCARD_SIM4428_OFF | 0x0000000a;  

	public static final int PACKET_MAKE_PACK = PACKET_OFF | 0x00000001;

	public static final int RFREADER_IS_CARD_IN = RFREADER_OFF | 0x00000003;

    public static final int INSERTCARD_HALT = INSERTCARD_READER_OFF | 0x00000004;

	public static final int PACKET_UNPACK = PACKET_OFF | 0x00000002;

    public static final int INSERTCARD_CPU_POWERDOWN = INSERTCARD_READER_OFF | 0x00000006;

    public static final int RFREADER_ACTIVATE_CARD = RFREADER_OFF | 0x00000005;

	/**
	 * TXN_ codes are binder transaction codes passed to transact(); they are not request
	 * identifiers inside the payload.
	 */
	public static final int TXN_CLIENT_LOGIN = 0x00000002;

	public static final int TXN_CLIENT_LOGOUT = 0x00000003;

    public static final int RFREADER_STOP_SEARCH = 0x00000002 | RFREADER_OFF;

    public static final int RFREADER_HALT = RFREADER_OFF | 0x00000004;

    public static final int RFREADER_CPU_EXCHANGE_APDU = 0x00000006 | RFREADER_OFF;

    public static final int IDCARD_CHECK_STATUS = IDCARD_OFF | 0x00000007;

    public static final int RFREADER_SET_PARAM = 0x0000000f | RFREADER_OFF;

    public static final int INSERTCARD_AT1604_POWERUP = INSERTCARD_AT1604_OFF | 0x00000001;

    public static final int IDCARD_COLD_RESET = IDCARD_OFF | 0x00000006;

    public static final int INSERTCARD_AT24CXX_POWERUP = INSERTCARD_AT24CXX_OFF | 0x00000001;

    public static final int INSERTCARD_SEARCH_CARD = INSERTCARD_READER_OFF | 0x00000001;

    public static final int INSERTCARD_IS_CARD_IN = INSERTCARD_READER_OFF | 0x00000003;

	public static final int INSERTCARD_CPU_EXCHANGE_APDU = INSERTCARD_READER_OFF | 0x00000007;

    public static final int RFREADER_M1_AUTH = RFREADER_OFF | 0x00000007;

    public static final int RFREADER_M1_READ = RFREADER_OFF | 0x00000008;


    public static final int INSERTCARD_SIM4442_POWERDOWN = INSERTCARD_SIM4442_OFF | 0x00000002;

    public static final int INSERTCARD_AT24CXX_POWERDOWN = INSERTCARD_AT24CXX_OFF | 0x00000002;

    public static final int RFREADER_M1_WRITE = RFREADER_OFF | 0x00000009;

    public static final int RFREADER_M1_BACKUP = RFREADER_OFF | 0x0000000a;

    /**
     * Only the extend bit is set, so request() clears it and sends identifier 1 to the extend
     * service with no observer binder attached.
     */
    public static final int SYSTEM_SET_TIME = 0x80000001;

    public static final int RFREADER_M1_RESTORE = RFREADER_OFF | 0x0000000b;

    public static final int RFREADER_M1_INC = RFREADER_OFF | 0x0000000c;

    public static final int RFREADER_M1_DEC = RFREADER_OFF | 0x0000000d;

    public static final int RFREADER_LED_CTL = RFREADER_OFF | 0x0000000e;
	public static final int INSERTCARD_AT24CXX_READ = INSERTCARD_AT24CXX_OFF | 0x00000004;
	public static final int INSERTCARD_AT24CXX_WRITE = INSERTCARD_AT24CXX_OFF | 0x00000005;

	public static final int INSERTCARD_SIM4442_CHANGEKEY = INSERTCARD_SIM4442_OFF | 0x00000004;
	public static final int INSERTCARD_SIM4442_VERIFY = INSERTCARD_SIM4442_OFF | 0x00000003;
	public static final int INSERTCARD_SIM4442_READERRORCOUNT = INSERTCARD_SIM4442_OFF | 0x00000005;
	public static final int INSERTCARD_SIM4442_LOCKCARD = INSERTCARD_SIM4442_OFF | 0x00000006;
	public static final int INSERTCARD_SIM4442_READ = INSERTCARD_SIM4442_OFF | 0x00000007;
	public static final int INSERTCARD_SIM4442_WRITE = INSERTCARD_SIM4442_OFF | 0x00000008;
	public static final int INSERTCARD_SIM4442_READSTATUS = INSERTCARD_SIM4442_OFF | 0x00000009;
	public static final int INSERTCARD_SIM4442_CHECKDATA = INSERTCARD_SIM4442_OFF | 0x0000000a;

    public static final int IDCARD_READ_FIX_MESSAGE = IDCARD_OFF | 0x00000002;
	public static final int IDCARD_SEARCHCARD = IDCARD_OFF | 0x00000001;

    public static final int IDCARD_READ_MANAGE_MESSAGE = IDCARD_OFF | 0x00000004;

	public static final int INSERTCARD_AT1604_CHANGEKEY = INSERTCARD_AT1604_OFF | 0x00000004;

	public static final int IDCARD_READ_APPEND_MESSAGE = IDCARD_OFF | 0x00000003;

	public static final int IDCARD_RESET = IDCARD_OFF | 0x00000005;
	public static final int IDCARD_GET_CTL_VERSION = IDCARD_OFF | 0x00000008;
	public static final int IDCARD_READ_CTL_DATA = IDCARD_OFF | 0x00000009;
	public static final int IDCARD_SELECT_CARD = IDCARD_OFF | 0x0000000a;
	public static final int IDCARD_STOPSEARCH = IDCARD_OFF | 0x0000000b;
	public static final int IDCARD_DOFINAL = IDCARD_OFF | 0x0000000c;
	public static final int IDCARD_CONVERT_IMAGE = IDCARD_OFF | 0x0000000d;
	public static final int INSERTCARD_AT1604_READERRORCOUNT = INSERTCARD_AT1604_OFF | 0x00000005;
	public static final int INSERTCARD_AT1604_POWERDOWN = INSERTCARD_AT1604_OFF | 0x00000002;
	public static final int INSERTCARD_AT1604_VERIFY = INSERTCARD_AT1604_OFF | 0x00000003;
	public static final int INSERTCARD_AT1604_READ = INSERTCARD_AT1604_OFF | 0x00000006;
	public static final int INSERTCARD_AT1604_WRITE = INSERTCARD_AT1604_OFF | 0x00000007;
	public static final int INSERTCARD_AT1608_POWERUP = INSERTCARD_AT1608_OFF | 0x00000001;
	public static final int INSERTCARD_AT1608_POWERDOWN = INSERTCARD_AT1608_OFF | 0x00000002;
	public static final int INSERTCARD_AT1608_VERIFY = INSERTCARD_AT1608_OFF | 0x00000003;
	public static final int INSERTCARD_AT1608_CHANGEKEY = INSERTCARD_AT1608_OFF | 0x00000004;
	public static final int INSERTCARD_AT1608_READERRORCOUNT = INSERTCARD_AT1608_OFF | 0x00000005;
	public static final int INSERTCARD_AT1608_READ = INSERTCARD_AT1608_OFF | 0x00000006;
	public static final int INSERTCARD_AT1608_WRITE = INSERTCARD_AT1608_OFF | 0x00000007;
	public static final int INSERTCARD_AT1608_READACCESSSTATUS = INSERTCARD_AT1608_OFF | 0x00000008;
	public static final int INSERTCARD_AT1608_CHANGEACCESSSTATUS = INSERTCARD_AT1608_OFF | 0x00000009;
	public static final int INSERTCARD_AT1608_SETUSERZONE = INSERTCARD_AT1608_OFF | 0x0000000a;
	public static final int INSERTCARD_AT1608_READFUSE = INSERTCARD_AT1608_OFF | 0x0000000b;
	public static final int INSERTCARD_AT1608_WRITEFUSE = INSERTCARD_AT1608_OFF | 0x0000000c;
	public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP1 = INSERTCARD_AT1608_OFF | 0x0000000d;
	public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP2 = INSERTCARD_AT1608_OFF | 0x0000000e;
	public static final int INSERTCARD_AT1608_READAUTHINFO = INSERTCARD_AT1608_OFF | 0x0000000f;
	public static final int INSERTCARD_AT1608_WRITEAUTHINFO = INSERTCARD_AT1608_OFF | 0x00000010;
	public static final int INSERTCARD_AT1608_IOTEST = INSERTCARD_AT1608_OFF | 0x00000011;
	public static final int INSERTCARD_SIM4428_CHANGEKEY = INSERTCARD_SIM4428_OFF | 0x00000004;
	public static final int INSERTCARD_SIM4428_POWERUP = INSERTCARD_SIM4428_OFF | 0x00000001;
	public static final int INSERTCARD_SIM4428_POWERDOWN = INSERTCARD_SIM4428_OFF | 0x00000002;
	public static final int INSERTCARD_SIM4428_VERIFY = INSERTCARD_SIM4428_OFF | 0x00000003;
	public static final int INSERTCARD_SIM4428_READERRORCOUNT = INSERTCARD_SIM4428_OFF | 0x00000005;
	public static final int INSERTCARD_SIM4428_LOCKCARD = INSERTCARD_SIM4428_OFF | 0x00000006;
	public static final int INSERTCARD_SIM4428_READ = INSERTCARD_SIM4428_OFF | 0x00000007;
	public static final int INSERTCARD_SIM4428_WRITE = INSERTCARD_SIM4428_OFF | 0x00000008;
	public static final int INSERTCARD_SIM4428_READSTATUS = INSERTCARD_SIM4428_OFF | 0x00000009;
	public static final int EMVL2_DO_INTERFACE = 0x00000002 | OTHER_OFF;

	public static final int CASHBOX_OPEN = CASHBOX_OFF | 0x00000001;

	public static final int TXN_CLIENT_LOGIN_DEVICE = 0x00000007;

	public static final int SCANNER_START = 0x00000001 | SCANNER_OFF;

	public static final int SCANNER_STOP = 0x00000002 | SCANNER_OFF;

	public static final int SCANNER_SET_PARAM = 0x00000003 | SCANNER_OFF;

    /**
     * 0x80000000 | 0x40000000 | 2 = 0xC0000002: request() routes it to the extend service, strips
     * both flags to send identifier 2, and adds the observer binder to the payload.
     */
    public static final int SYSTEM_ENABLE_USB_STORAGE = EXTEND_REQUEST_MASK
            | EXTEND_NEED_BINDER_MASK | 2;

    public static final int SYSTEM_DISABLE_USB_STORAGE = EXTEND_REQUEST_MASK
            | EXTEND_NEED_BINDER_MASK | 3;

    public static final int TXN_CLIENT_CHECK_LOGIN = 0x00000006;

    public static final int TXN_CLIENT_REQUEST = 0x00000004;

    public static final int TXN_CLIENT_SET_TASK = 0x00000005;

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares the same login state and listeners.
     */
    private static MasterController mInstance = new MasterController();

    /**
     * Set only after a login transaction succeeds. It is cleared by logout, quitApp and service
     * death.
     */
    private boolean mIsLogin = false;
    /**
     * Cached main-service binder. request() and setTaskID() fill it lazily under the instance lock
     * and set it back to null when a transaction fails.
     */
    private IBinder	mServiceBinder = null;
    /**
     * The one observer sent to the service at login and with extend requests; the service calls
     * back through it to deliver events.
     */
    private ObserverBinder mAppBinder = null;
    /**
     * Taken from the first login's application context and kept afterwards. It is written at the
     * head of every request and setTaskID payload.
     */
    private String mPackageName = null;

    /**
     * Runs when the cached main-service process dies. It drops the cached binder so the next
     * request looks the service up again, marks the client logged out, sends each listener a crash
     * notice and clears both listener registries.
     */
    private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            synchronized (MasterController.this) {
                mServiceBinder = null;
            }
            mIsLogin = false;
            mAppBinder.notifySerivceCrash();
            ServiceVariable.clear();
        }
    };

    /**
     * Gives the observer a back-reference so an incoming quit transaction can call quitApp() on
     * this controller.
     */
    private MasterController() {
        mAppBinder = new ObserverBinder();
        mAppBinder.setApplicationController(this);
    }

    public static MasterController getInstance() {
        return mInstance;
    }

    /**
     * Always reports false for this controller.
     */
    public boolean isThirdPartyDevice() {
        return false;
    }

    /**
     * Looks the service up by name on each call. A null result and any lookup exception are both
     * turned into RequestException, so callers never get a null binder back.
     */
    private IBinder getServiceBinder() throws RequestException {
        IBinder binder = null;

        try {
            binder = SystemServiceManager.getService("masterCtlService");
            if (binder == null) {
                throw new RequestException();
            }
        }
        catch (Exception e) {
            throw new RequestException();
        }

        return  binder;
    }


    /**
     * Same lookup as getServiceBinder() but for the extend service. Its result is never cached, so
     * each extend request looks it up again.
     */
    private IBinder getExtendServiceBinder() throws RequestException {
        IBinder binder = null;
        try {
            binder = SystemServiceManager.getService("masterCtlService_extend");
            if (binder == null) {
                throw new RequestException();
            }
        } catch (Exception e) {
            throw new RequestException();
        }

        return  binder;
    }

    public synchronized boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Returns false without contacting the service if already logged in or context is null.
     * Otherwise it sends the observer binder and package name, and the first int of the reply
     * picks an exception: 1, 2 and 3 each throw, and any other value is success. The main service
     * is looked up afresh here, not taken from the cache, and no death recipient is linked.
     */
    public synchronized boolean login(Context context)
            throws ServiceOccupiedException, ReloginException,
            UnsupportMultiProcess, RequestException {
        boolean ret = true;

        if ((!mIsLogin) && (context != null)) {
            Context appContext;
            appContext = context.getApplicationContext();

            if (mPackageName == null) {
                mPackageName = appContext.getPackageName();
            }

            Parcel in = Parcel.obtain();
            in.writeStrongBinder(mAppBinder);
            in.writeString(mPackageName);
            Parcel out = Parcel.obtain();

            try {
                // A RequestException from the lookup is not caught here. It propagates, the
                // finally block still recycles both parcels, and mIsLogin stays false.
                getServiceBinder().transact(TXN_CLIENT_LOGIN, in, out, 0);

                switch (out.readInt()) {
                    case 1:
                        throw new ReloginException();
                    case 2:
                        throw new UnsupportMultiProcess();
                    case 3:
                        throw new ServiceOccupiedException();
                    default:
                        break;
                }
            } catch (RemoteException e) {
                throw new RequestException();
            } finally {
                in.recycle();
                out.recycle();
            }

            // Reached only when no exception was thrown, so a rejected or failed login leaves the
            // client logged out.
            mIsLogin = true;
        }
        else {
            ret = false;
        }

        return ret;
    }

   

	    /**
	     * Local state is cleared before the remote call, so the client counts as logged out even
	     * if the service cannot be reached. In that case it returns false. It also returns false
	     * when the client was not logged in.
	     */
	    public synchronized boolean logout() {
        boolean ret = true;
        if ((mIsLogin)) {

            mAppBinder.reset();
            ServiceVariable.clear();

            mIsLogin = false;

            Parcel in = Parcel.obtain();
            in.writeString(mPackageName);
            Parcel out = Parcel.obtain();

            try {
                getServiceBinder().transact(TXN_CLIENT_LOGOUT, in, out, 0);
            }
            catch (RemoteException e) {
                ret = false;
            } catch (RequestException e) {
                ret = false;
            } finally {
                in.recycle();
                out.recycle();
            }
        }
        else {
            ret = false;
        }

        return ret;
    }
	

	    /**
	     * Same handshake as login(Context), but with a different transaction code and the device
	     * type list appended after the package name as a count followed by each string. useDevType
	     * must be non-null, because its length is read before anything is sent.
	     */
	    public synchronized boolean login(Context context, String[] useDevType)
            throws ServiceOccupiedException, ReloginException,
            UnsupportMultiProcess, RequestException {
        boolean ret = true;
        if ((!mIsLogin) && (context != null)) {
            Context appContext;
            appContext = context.getApplicationContext();
            if (mPackageName == null) {
                mPackageName = appContext.getPackageName();
            }
            Parcel in = Parcel.obtain();
            in.writeStrongBinder(mAppBinder);
            in.writeString(mPackageName);
            in.writeInt(useDevType.length);
            for (int i = 0; i < useDevType.length; i++) {
                in.writeString(useDevType[i]);
            }
            Parcel out = Parcel.obtain();

            try {
                getServiceBinder().transact(TXN_CLIENT_LOGIN_DEVICE, in, out,
                        0);
                switch (out.readInt()) {
                    case 1:
                        throw new ReloginException();
                    case 2:
                        throw new UnsupportMultiProcess();
                    case 3:
                        throw new ServiceOccupiedException();
                    default:
                        break;
                }
            } catch (RemoteException e) {
                throw new RequestException();
            } finally {
                in.recycle();
                out.recycle();
            }
            mIsLogin = true;
        } else {
            ret = false;
        }

        return ret;
    }


    /**
     * Listener storage lives in the observer binder, which dispatches incoming events by each
     * listener's event id.
     */
    public void installListener(RemoteListener listener) {
        mAppBinder.installListener(listener);
    }

    public void uninstallListener(RemoteListener listener) {
        mAppBinder.uninstallListener(listener);
    }

    public void uninstallListeners(int listenerApplament) {
        mAppBinder.uninstallListeners(listenerApplament);
    }


	/**
	 * Payload order is package name, request identifier with the routing flags stripped, the
	 * observer binder only when the need-binder flag was set, then the bytes of in. The service
	 * writes its reply into out. If both listener and out are given, the reply is copied into a
	 * fresh parcel rewound to position 0 and handed to the listener, so reading the copy does not
	 * move out's position.
	 */
	public void request(int applicationIdentifier, Parcel in, Parcel out,
            RemoteListener listener) throws RequestException {
        // Bit 31 makes the int negative; testing with the mask rather than a sign check keeps the
        // intent explicit. The need-binder flag is only honoured when the extend flag is set.
        final boolean isExtEnabled = (applicationIdentifier & EXTEND_REQUEST_MASK) != 0;
        boolean isExtBinderNeed = false;
        if (isExtEnabled) {
            isExtBinderNeed = (applicationIdentifier & EXTEND_NEED_BINDER_MASK) != 0;
            applicationIdentifier &= ~(EXTEND_REQUEST_MASK
                    | EXTEND_NEED_BINDER_MASK);
        }
        Parcel dataIn = Parcel.obtain();
        try {
            IBinder requestBinder = null;
            if (isExtEnabled) {
                requestBinder = getExtendServiceBinder();
            }
            else {
                // Lookup and linkToDeath happen together under the lock, so a freshly cached
                // binder is always linked to the death recipient before anyone uses it.
                synchronized (this) {
                    if (mServiceBinder == null) {
                        mServiceBinder = getServiceBinder();
                        mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
                    }
                    requestBinder = mServiceBinder;
                }
            }
            dataIn.writeString(mPackageName);
            dataIn.writeInt(applicationIdentifier);
            if (isExtBinderNeed) {
                dataIn.writeStrongBinder(mAppBinder);
            }
            if (in != null) {
                // Copies all of in from offset 0 regardless of its current read position, and
                // leaves in itself untouched.
                dataIn.appendFrom(in, 0, in.dataSize());
            }
            requestBinder.transact(TXN_CLIENT_REQUEST, dataIn,
                    out, 0);
            if (listener != null && out != null) {
                // The copy is not recycled here; the listener receives it and is left to deal with
                // it.
                Parcel dataOut = Parcel.obtain();
                dataOut.appendFrom(out, 0, out.dataSize());
                dataOut.setDataPosition(0);
                listener.notifyData(dataOut);
            }
        }
        catch (SecurityException e) {
            // Permission failures from lookup or transact are reported as a RequestException
            // carrying a message.
            throw new RequestException("no permission!");
        }
        catch (RemoteException e1) {
            Log.e("ERROR", "master controller service down !");
            // Only the main binder is cached, so only that cache is dropped; the next main request
            // looks the service up again.
            if (!isExtEnabled) {
                synchronized (this) {
                    this.mServiceBinder = null;
                }
            }
            throw new RequestException();
        } finally {
            dataIn.recycle();
        }
    }




	/**
	 * Sends the package name and task id to the main service using the same cached binder and
	 * failure handling as request(). The reply is ignored.
	 */
	public void setTaskID(int taskid) throws RequestException {
        Parcel inParam = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            IBinder requestBinder;
            synchronized (this) {
                if (mServiceBinder == null) {
                    mServiceBinder = getServiceBinder();
                    mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
                }
                requestBinder = mServiceBinder;
            }
            inParam.writeString(mPackageName);
            inParam.writeInt(taskid);
            requestBinder.transact(TXN_CLIENT_SET_TASK, inParam,
                    out, 0);
        }
        catch (SecurityException e) {
            throw new RequestException("no permission !");
        }
        catch (RemoteException e1) {
            Log.e("ERROR", "master controller service down !");
            synchronized (this) {
                this.mServiceBinder = null;
            }
            throw new RequestException();
        } finally {
            inParam.recycle();
            out.recycle();
        }
    }



	 /**
	  * Convenience overload that sends the activity's task id.
	  */
	 public void setTaskID(Activity activity) throws RequestException {
        setTaskID(activity.getTaskId());
    }

    /**
     * The overloads below fill the missing arguments with null: no payload, no reply parcel or no
     * listener. request() skips the listener callback whenever out is null.
     */
    public void request(int applicationIdentifier) throws RequestException {
        request(applicationIdentifier, null, null, null);
    }

    public void request(int applicationIdentifier, RemoteListener listener)
            throws RequestException {
        request(applicationIdentifier, null, null, listener);
    }

    public void request(int applicationIdentifier, Parcel in)
            throws RequestException {
        request(applicationIdentifier, in, null, null);
    }

    public void request(int applicationIdentifier, Parcel in, Parcel out)
            throws RequestException {
        request(applicationIdentifier, in, out, null);
    }

public void request(int applicationIdentifier, Parcel in,
            RemoteListener listener) throws RequestException {
        request(applicationIdentifier, in, null, listener);
    }

    @Override
    public void quitApp() {

        mAppBinder.reset();
        ServiceVariable.clear();

        mIsLogin = false;

        Log.d("","=============CLIENT FORCE QUIT============");
    }

}
