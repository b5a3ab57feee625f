/*
 * Manages the device's mobile data connection: it keeps an app-owned APN row in the telephony
 * carriers table, makes it the preferred APN, edits its apn and credentials, and can put the
 * earlier preferred APN back. init must run first because every other method uses the resolver and
 * telephony/connectivity services it stores. setApn and setAuthInfo follow one path: read the
 * current preferred APN, load or create the app row in lastInfo, switch the preferred APN to it
 * while remembering the old id, then update the row. Mobile data is turned on and off through
 * reflective ConnectivityManager calls. Data-connection callbacks are mapped to small state codes
 * before they reach the registered listener.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landicorp.android.eptapi.utils.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Worker class that handles mobile data (APN) settings.
 */
public class Wireless implements CommunicationDevice {

    /**
     * Full carriers table; each row is matched either by the package-derived name or by _id.
     */
    private static final Uri APN_LIST_URI = Uri.parse("content://telephony/carriers");
    /**
     * Holds the preferred APN: querying it gives the current id, and updating apn_id selects a
     * row.
     */
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Created eagerly; its fields stay null until init is called with a Context.
     */
    private static Wireless instance = new Wireless();
    private static final String TAG = "Wireless";

    /**
     * Value of the name column that marks the app's own APN row.
     */
    private String apnConfigName;
    /**
     * Cached app APN row; null means it has not been loaded since the last restore.
     */
    private WirelessInfo lastInfo;
    /**
     * Preferred APN id seen before this class switched it, for restore; -1 means none recorded.
     */
    private int defaultApnId = -1;
    private ContentResolver resolver;
    private TelephonyManager tm;
    private ConnectivityManager cm;
    private OnStateChangeListener onStateChangelistener;
    /**
     * Set by every setDefaultApnId call and cleared on the next DATA_DISCONNECTED; while set,
     * connected events are not passed on.
     */
    private boolean isApnChanged;

    private Wireless() {
    }

    public static Wireless getInstance() {
        return instance;
    }

    /**
     * initiate Wireless object.
     *
     * @param context Android context
     */
    public void init(Context context) {
        resolver = context.getContentResolver();
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The package name becomes the APN row name, so each app gets its own row.
        apnConfigName = context.getPackageName();
    }

    /**
     * Loads the app row only once: when lastInfo is already set it returns true without
     * re-reading. If no usable row is found, one is created for the current SIM and read back.
     */
    private boolean initAppAPNInfo() {
        if (lastInfo == null) {
            lastInfo = getInfo();
            if (lastInfo == null || !lastInfo.isValid()) {
                if (createApn()) {
                    lastInfo = getInfo();
                } else {
                    Log.w(TAG, String.format("----------------------create apn fail-[%s]---------------------", apnConfigName));
                }
            }

            return (lastInfo != null && lastInfo.isValid());
        }

        // already has value
        return true;
    }

    /**
     * Records the preferred id in defaultApnId just before switching, so restore can go back to
     * it; returns true at once if the app row is already preferred.
     */
    private boolean switchToCurrentAppAPN() {
        if (lastInfo != null) {
            int defaultId = getDefaultApn();
            if (lastInfo.getId() == defaultId) {
                // already switched
                return true;
            } else {
                defaultApnId = defaultId;
                if (lastInfo.isValid()) {
                    return setDefaultApnId(lastInfo.getId());
                }
            }
        }

        return false;
    }

    /**
     * Returns null when there is no preferred APN, its row cannot be read, or its numeric does not
     * match the SIM operator.
     */
    private WirelessInfo getDefaultApnInfo() {
        WirelessInfo info = null;
        int defaultId = getDefaultApn();
        if (defaultId != -1) {
            String[] projection = {"_id", "name", "apn", "numeric", "user", "password"};
            Cursor cursor = resolver.query(APN_LIST_URI, projection, "_id = " + defaultId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                WirelessInfo apnIfo = new WirelessInfo();
                // The id is read as a short and then widened to int.
                int id = cursor.getShort(cursor.getColumnIndex("_id"));
                String numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                if (numeric != null && numeric.equals(getSimInfo())) {
                    apnIfo.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                    apnIfo.setUser(cursor.getString(cursor.getColumnIndex("user")));
                    apnIfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    apnIfo.setId(id);
                    info = apnIfo;
                } else {
                    Log.w(TAG, "getDefaultApnInfo fail ! numeric=" + numeric);
                }
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Log.w(TAG, "getDefaultApnInfo fail !");
            }
        }

        return info;
    }

    /**
     * Checks only whether a row with the app's name exists, without checking that it matches the
     * SIM.
     */
    private boolean appApnExists() {
        String[] projection = {"_id", "name", "apn", "numeric", "user", "password"};
        Cursor cursor = resolver.query(APN_LIST_URI, projection, "name = '" + apnConfigName + "'", null, null);
        boolean exists;
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            exists = true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            exists = false;
        }

        return exists;
    }

    /**
     * Only the first matching row is used. A row whose numeric differs from the current SIM
     * operator is deleted and null is returned, so initAppAPNInfo then creates a new row for the
     * inserted SIM.
     */
    private WirelessInfo getInfo() {
        String[] projection = {"_id", "name", "apn", "numeric", "user", "password"};
        Cursor cursor = resolver.query(APN_LIST_URI, projection, "name = '" + apnConfigName + "'", null, null);
        WirelessInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            WirelessInfo apnIfo = new WirelessInfo();
            int id = cursor.getShort(cursor.getColumnIndex("_id"));
            String numeric = cursor.getString(cursor.getColumnIndex("numeric"));
            if (numeric != null && numeric.equals(getSimInfo())) {
                apnIfo.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                apnIfo.setUser(cursor.getString(cursor.getColumnIndex("user")));
                apnIfo.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                apnIfo.setId(id);
                info = apnIfo;
                cursor.close();
            } else {
                cursor.close();
                resolver.delete(APN_LIST_URI, "_id=" + id, null);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return info;
    }

    /**
     * Restore settings of APN
     */
    public void restore() {
        // Switches back only if an earlier id was recorded and it is no longer the preferred one;
        // clearing lastInfo afterwards makes the next set call load the app row again.
        int defaultId = getDefaultApn();
        if (defaultApnId != -1 && defaultId != defaultApnId) {
            setDefaultApnId(defaultApnId);
        }

        stopListen();
        lastInfo = null;
        defaultApnId = -1;
    }

    /**
     * Create APN.
     *
     * @return return whether creation is successful
     */
    public boolean createApn() {
        // Builds the row from the SIM operator and phone type; both must be non-empty, so a
        // PHONE_TYPE_NONE phone returns false.
        String numeric = getSimInfo();
        String apn = getSimApn();
        if ((numeric != null && !numeric.isEmpty()) && (apn != null && !apn.isEmpty())) {
            ContentValues value = new ContentValues();
            value.put("name", apnConfigName);
            value.put("apn", apn);
            value.put("numeric", numeric);
            // numeric needs at least three characters here; for example "12345" gives mcc "123"
            // and mnc "45".
            value.put("mcc", numeric.substring(0, 3));
            value.put("mnc", numeric.substring(3, numeric.length()));
            // The user and password "card" are set only for the CDMA apn; otherwise both are
            // empty.
            value.put("user", apn.equals("CDMA") ? "card" : "");
            value.put("authtype", 3);
            value.put("password", apn.equals("CDMA") ? "card" : "");
            try {
                resolver.insert(APN_LIST_URI, value);

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return true;
        } else {
            Log.w(TAG, "Apn create fail / sim info numeric=[" + numeric + "] apn=[" + apn + "]");
            return false;
        }
    }

    private String getSimInfo() {

        return tm.getSimOperator();
    }

    /**
     * Maps GSM and CDMA phone types to fixed apn names; any other type returns null.
     */
    private String getSimApn() {
        int type = tm.getPhoneType();
        String apn = null;
        if (type == TelephonyManager.PHONE_TYPE_GSM) {
            apn = "CMNET";
        } else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
            apn = "CDMA";
        } else if (type == TelephonyManager.PHONE_TYPE_NONE) {
            apn = null;
        }
        return apn;
    }

    /**
     * Returns the _id of the first preferred-APN row, or -1 when there is none, the cursor is
     * null, or the query throws SQLException.
     */
    private int getDefaultApn() {
        int id = -1;
        try {
            Cursor cursor = resolver.query(PREFERRED_APN_URI, new String[]{"_id"},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    id = cursor.getShort(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return id;
    }

    private boolean setDefaultApnId(int apnId) {
        boolean success = false;

        ContentValues value = new ContentValues();
        value.put("apn_id", apnId);
        try {
            // success only shows that the follow-up query returned a cursor; it does not check how
            // many rows the update changed.
            resolver.update(PREFERRED_APN_URI, value, null, null);
            Cursor c = resolver.query(PREFERRED_APN_URI, new String[]{"name", "apn"},
                    "_id=" + apnId, null, null);
            if (c != null) {
                success = true;
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Set even when the update fails, so the next connected event is dropped until a
        // disconnect clears it.
        isApnChanged = true;
        return success;
    }

    /**
     * Set APN name.
     *
     * @param newApn new APN
     * @return return whether new APN is set successfully
     */
    public boolean setApn(String newApn) {
        // Without a readable preferred APN that matches the SIM, nothing is changed and false is
        // returned.
        WirelessInfo actualInfo = getDefaultApnInfo();
        if (actualInfo == null) {
            return false;
        }

        if (newApn == null) {
            newApn = "";
        }

        // Skips all writes when the preferred APN already has this value, compared ignoring case,
        // and the app row does not need it. Example: the preferred apn is "CMNET", newApn is
        // "cmnet" and no app row exists, so true is returned with no writes.
        if (newApn.equalsIgnoreCase(actualInfo.getApn()) && !apnChanged(newApn)) {
            return true;
        }

        if (!initAppAPNInfo()) {
            return false;
        }

        if (!switchToCurrentAppAPN()) {
            return false;
        }

        // After switching, the app row may already hold the value, so no update is needed.
        if (newApn.equalsIgnoreCase(lastInfo.getApn())) {
            return true;
        }

        ContentValues value = new ContentValues();
        value.put("apn", newApn);

        try {
            int count = resolver.update(APN_LIST_URI, value, "_id=" + lastInfo.getId(), null);
            return count > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs on success, failure and exception alike, so the cache always reflects the
            // stored row.
            lastInfo = getInfo();
        }

        return false;
    }

    /**
     * false when no app row exists; true when the row is unusable (getInfo may have just deleted
     * it); otherwise a case-sensitive comparison with the row's apn.
     */
    private boolean apnChanged(String newApn) {

        if (appApnExists()) {
            WirelessInfo app = getInfo();
            if (app != null && app.isValid()) {
                return !newApn.equals(app.getApn());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Set user id and password of APN.
     *
     * @param newUser     new user id
     * @param newPassword new password
     * @return return whether new APN auth information is successfully set.
     */
    public boolean setAuthInfo(String newUser, String newPassword) {
        WirelessInfo actualInfo = getDefaultApnInfo();
        if (actualInfo == null) {
            return false;
        }

        if (newUser == null) {
            newUser = "";
        }

        if (newPassword == null) {
            newPassword = "";
        }

        // null user and password count as empty strings, and both are compared ignoring case.
        if (newUser.equalsIgnoreCase(actualInfo.getUser()) && newPassword.equalsIgnoreCase(actualInfo.getPassword())) {
            return true;
        }

        if (!initAppAPNInfo()) {
            return false;
        }

        if (!switchToCurrentAppAPN()) {
            return false;
        }

        if (newUser.equalsIgnoreCase(lastInfo.getUser()) && newPassword.equalsIgnoreCase(lastInfo.getPassword())) {
            return true;
        }


        ContentValues value = new ContentValues();
        value.put("user", newUser);
        value.put("password", newPassword);

        try {
            int count = resolver.update(APN_LIST_URI, value, "_id=" + lastInfo.getId(), null);
            return count > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Reloads the cached row after the update is tried, whether it succeeded or not.
            lastInfo = getInfo();
        }

        return false;
    }

    @Override
    public void enable() {
        setWLMEnabled(true);
    }

    @Override
    public void disable() {
        // Listening stops after data is switched off, so later state changes are not passed to the
        // listener.
        setWLMEnabled(false);
        stopListen();
    }

    /**
     * Monitor the change applied to Wireless State.
     *
     * @param listener Listener
     */
    @Override
    public synchronized void listenState(OnStateChangeListener listener) {
        // Replaces any earlier listener; the one PhoneStateListener instance serves whichever
        // listener is current.
        onStateChangelistener = listener;
        tm.listen(stateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public synchronized void stopListen() {
        tm.listen(stateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Mapping: disconnected to 2, connecting to 1, connected to 0, suspended to 3; any other value
     * passes through unchanged.
     */
    private void notifyState(int state, OnStateChangeListener listener) {
        // map telephony data states to device states
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                if (isApnChanged) {
                    isApnChanged = false;
                }
                state = 2;
                break;
            case TelephonyManager.DATA_CONNECTING:
                state = 1;
                break;
            case TelephonyManager.DATA_CONNECTED:
                state = 0;
                break;
            case TelephonyManager.DATA_SUSPENDED:
                state = 3;
                break;
            default:
                break;
        }

        // A connected state is reported only when no APN switch is pending and a mobile interface
        // has an address.
        if (state == 0) {
            if (isApnChanged) {
                return;
            }

            InetAddress address = getAddress();
            if (address == null) {
                return;
            } else {
                Log.d(TAG, "-----------------------------------------------------------local address: " + address.toString());
            }
        }
        listener.onStateChanged(state);
    }

    private PhoneStateListener stateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state) {
            notifyState(state, onStateChangelistener);
        }
    };

    /**
     * Calls the setter only when the current state differs from the one requested; returns the
     * state read before any change.
     */
    private boolean setWLMEnabled(boolean enable) {
        boolean isEnabled = isNetEnabled();
        if (isEnabled == !enable) {
            setNetEnabled("setMobileDataEnabled", enable);
        }

        return isEnabled;
    }

    private boolean isNetEnabled() {
        return isNetEnabled("getMobileDataEnabled");
    }

    /**
     * Returns false when the getter is missing or the reflective call throws.
     */
    private boolean isNetEnabled(String getName) {
        Class<? extends ConnectivityManager> cmClass = getCM().getClass();
        Class[] argClasses = null;
        Object[] argObject = null;
        Boolean isOpen = false;
        try {
            Method method = cmClass.getMethod(getName, argClasses);
            isOpen = (Boolean) method.invoke(getCM(), argObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOpen;
    }

    private void setNetEnabled(String setName, boolean isEnable) {
        Class<? extends ConnectivityManager> cmClass = getCM().getClass();
        Class[] argClasses = new Class[1];
        argClasses[0] = boolean.class;
        try {
            // Looks up a setter that takes one primitive boolean.
            Method method = cmClass.getMethod(setName, argClasses);
            method.invoke(getCM(), isEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ConnectivityManager getCM() {
        return cm;
    }

    /**
     * Returns the first non-loopback address whose text contains a dot on an interface named ppp*
     * or rmnet*; returns null when there is none or the interface list cannot be read.
     */
    @Override
    public InetAddress getAddress() {

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName().toLowerCase();
                if (name.startsWith("ppp") || name.startsWith("rmnet")) {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().contains(".")) {
                            return inetAddress;
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Apply changed settings.
     *
     * @return return whether changes are made successfully.
     */
    public boolean applyChange() {
        // Always returns true; APN edits are written at once by setApn and setAuthInfo.
        enable();
        return true;
    }

    @Override
    public boolean isSupport() {
        return true;
    }

    /**
     * Disables mobile data, waits until the getter reports it off, checking every 100 ms for at
     * most 5 seconds, then enables it again.
     */
    @Override
    public void reset() {
        disable();
        // enable() runs after the wait whether or not the getter ever reported data off.
        for (int i = 0; i < 50 && isNetEnabled(); i++) {
            SystemClock.sleep(100);
        }
        enable();
    }
}
