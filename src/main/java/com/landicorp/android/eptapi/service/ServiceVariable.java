/*
 * Process-wide static registry that hands out int keys for listeners and looks them up by key.
 * Keys come from a counter that starts at 1 and never hands out 0. MasterController clears the
 * registry on logout, service death and forced quit.
 */
package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;

public class ServiceVariable
{
    private static int mListenerKey = 1;
    private static HashMap<Integer, RemoteListener> mListeners = new HashMap<Integer, RemoteListener>();

    public static RemoteListener getListener(int key)
    {
        synchronized(mListeners)
        {
            return mListeners.get(Integer.valueOf(key));
        }
    }

    public static int saveListener(RemoteListener listener)
    {
        synchronized (mListeners)
        {
            // After the counter overflows through the negatives back to 0, it restarts at 1. A
            // reused key replaces any listener still stored under it.
            if (mListenerKey == 0) {
                mListenerKey = 1;
            }
            mListeners.put(Integer.valueOf(mListenerKey), listener);

            // Returns the key just used, then advances the counter.
            return mListenerKey++;
        }
    }

    public static RemoteListener removeListener(int key)
    {
        synchronized (mListeners){
            return mListeners.remove(Integer.valueOf(key));
        }
    }

    public static void clear()
    {
        synchronized (mListeners)
        {
            mListeners.clear();
        }
    }
}
