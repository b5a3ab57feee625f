/*
 * Binder object the service calls back into, dispatching incoming events to registered listeners
 * grouped by event id. Transaction code 256 forwards to the controller's quitApp(). Any other
 * transaction is read as an event id followed by a payload, and each listener for that id gets its
 * own copy of the payload. Every access to the listener map is synchronized on the map, and crash
 * notification and reset each empty it after calling their respective listener hook.
 */
package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

class ObserverBinder extends Binder {
	/**
	 * Maps event id to listeners. Lists are removed once emptied, so a stored list is normally
	 * non-empty.
	 */
	private HashMap<Integer, LinkedList<RemoteListener>> mListeners;

	private ApplicationController mAppCtl;

	public ObserverBinder() {
		mListeners = new HashMap<Integer, LinkedList<RemoteListener>>();
		mAppCtl = null;
	}

	public void setApplicationController(ApplicationController appctl) {
		mAppCtl = appctl;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply,
                                 int flags) throws RemoteException {
		boolean ret = true;

		// The quit code is handled only when a controller is attached. Otherwise code 256 falls
		// through and is treated as an ordinary event.
		if((code == 256) && (mAppCtl != null)) {
			mAppCtl.quitApp();
			ret = super.onTransact(code, data, reply, flags);
		}
		else {
			Log.i("ObsserverBinder","------------------RECEIVED-----------["+code+"]");
			synchronized (mListeners) {

				int eventCode = data.readInt();
				Log.i("ObserverCode","code["+eventCode+"]");
				// The event id is the first int of the data; it is read before the copy, so the
				// copy starts just after it.
				List<RemoteListener> l = mListeners.get(eventCode);

				if (l != null && !l.isEmpty()) {
					Log.i("ObsserverBinder","------------------LISTENER IS OK--------------");
					Iterator<RemoteListener> i = l.iterator();
					while (i.hasNext()) {
						RemoteListener listener = i.next();

						if (listener != null) {
							Parcel newData = Parcel.obtain();
							// Each listener gets its own parcel with the rest of the data rewound
							// to 0, so one listener reading cannot disturb another. Listener
							// callbacks run while the map lock is held.
							newData.appendFrom(data, data.dataPosition(), data
									.dataSize()
									- data.dataPosition());
							newData.setDataPosition(0);

							listener.notifyData(newData);
						}
					}
					Log.i("ObsserverBinder","------------------LISTENER done--------------");
				}
				else {
					Log.i("ObsserverBinder","------------------LISTENER IS null--------------");
				}

				ret = super.onTransact(code, data, reply, flags);
			}
		}

		return ret;
	}

	/**
	 * Duplicates are rejected by contains(), so installing the same listener twice leaves a single
	 * entry.
	 */
	public void installListener(RemoteListener listener) {
		synchronized (mListeners) {
			LinkedList<RemoteListener> l = mListeners.get(listener
					.getEventId());

			if (l == null) {
				l = new LinkedList<RemoteListener>();

				mListeners.put(listener.getEventId(), l);
				l.add(listener);
			}
			else if (!l.contains(listener)) {
				l.add(listener);
			}
		}
	}

	/**
	 * onDetached() is called whenever a list exists for the event id, even if this listener was
	 * not in it.
	 */
	public void uninstallListener(RemoteListener listener) {
		synchronized (mListeners) {
			LinkedList<RemoteListener> l = mListeners
					.get(listener.getEventId());

			if (l != null) {
				l.remove(listener);
				listener.onDetached();

				if (l.isEmpty()) {
					mListeners.remove(Integer.valueOf(listener
							.getEventId()));
				}
			}
		}
	}

	/**
	 * Removes the whole group first, then detaches each listener.
	 */
	public void uninstallListeners(int eventId) {
		synchronized (mListeners) {
			LinkedList<RemoteListener> l = mListeners
					.remove(Integer.valueOf(eventId));

			if (l != null) {
				Iterator<RemoteListener> i = l.iterator();

				while (i.hasNext()) {
					RemoteListener listener = i.next();

					listener.onDetached();
				}

			}
		}
	}

	/**
	 * Like reset(), but each listener gets notifyRemoteCrash() instead of onDetached().
	 */
	public void notifySerivceCrash() {
		synchronized (mListeners) {
			Set<Entry<Integer, LinkedList<RemoteListener>>> listenerEntrys = mListeners
					.entrySet();
			Iterator<Entry<Integer, LinkedList<RemoteListener>>> listenerEntryIt = listenerEntrys
					.iterator();

			while (listenerEntryIt.hasNext()) {
				Entry<Integer, LinkedList<RemoteListener>> listenerEntry = listenerEntryIt
						.next();

				LinkedList<RemoteListener> l = listenerEntry.getValue();
				Iterator<RemoteListener> i = l.iterator();
				while (i.hasNext()) {
					RemoteListener listener = i.next();

					if (listener != null) {
						listener.notifyRemoteCrash();
					}
				}
			}
			mListeners.clear();
		}
	}

	public void reset() {
		synchronized (mListeners) {
			Set<Entry<Integer, LinkedList<RemoteListener>>> listenerEntrys = mListeners
					.entrySet();
			Iterator<Entry<Integer, LinkedList<RemoteListener>>> listenerEntryIt = listenerEntrys
					.iterator();

			while (listenerEntryIt.hasNext()) {
				Entry<Integer, LinkedList<RemoteListener>> listenerEntry = listenerEntryIt
						.next();

				LinkedList<RemoteListener> l = listenerEntry.getValue();
				Iterator<RemoteListener> i = l.iterator();
				while (i.hasNext()) {
					RemoteListener listener = i.next();

					if (listener != null) {
						listener.onDetached();
					}
				}
			}
			mListeners.clear();
		}

	}
}
