package com.landicorp.android.devicestub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the terminal's device service, the binder services "masterCtlService" and
 * "masterCtlService_extend" that the SDK's MasterController talks to. It is a plain in-process
 * device, not the terminal's firmware: it logs apps in and keeps each app's observer binder,
 * answers requests from the magnetic, contact and contactless readers, the printer, the LEDs and
 * the EMV L2 interface, and sends events back through the observer from a worker thread after
 * the request that started them has returned. A stop request drops the events still pending.
 * <p>
 * What a run presents, through {@link #getInstance()}:
 * <ul>
 * <li>{@link #swipe(MagCard)}: a card swiped once; the pending (or next) magnetic search reads it;</li>
 * <li>{@link #insert(SmartCard)} / {@link #removeInserted()}: a chip card in the contact reader;</li>
 * <li>{@link #tap(SmartCard)} / {@link #removeTapped()}: a card on the contactless reader;</li>
 * <li>{@link #printedLines()}: each line the printer put out, in order; {@link #setPrinterStatus(int)};</li>
 * <li>{@link #isLedOn(int)}: the contactless reader's LEDs (0 yellow, 1 blue, 2 green, 3 red).</li>
 * </ul>
 * Robolectric reaches it through the {@link DeviceServices} shadow.
 */
public final class TerminalDevice {
	public static final String MAIN_SERVICE = "masterCtlService";
	public static final String EXTEND_SERVICE = "masterCtlService_extend";

	/** Delay before an event is sent, so that it never overtakes the request's return. */
	private static final long EVENT_DELAY_MS = 20;
	private static final int ERROR_FAILED = 0x8F;
	private static final int ERROR_CARD_TIMEOUT = 0xA7;

	private static TerminalDevice instance;

	public static synchronized TerminalDevice getInstance() {
		if (instance == null) {
			instance = new TerminalDevice();
		}
		return instance;
	}

	private final Binder mainBinder = new MainService();
	private final Binder extendBinder = new ExtendService();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "terminal-device-events");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<String, IBinder> observers = new HashMap<String, IBinder>();
	private final List<Pending> pending = new ArrayList<Pending>();
	private final PrintedPaper paper = new PrintedPaper();
	private final EmvKernel emv = new EmvKernel(this);
	private final boolean[] leds = new boolean[4];

	private MagCard swiped;
	private SmartCard inserted;
	private SmartCard tapped;
	private boolean insertedPowered;
	private String magSearch;
	private String icSearch;
	private String rfSearch;
	private int printerStatus;

	private TerminalDevice() {
	}

	IBinder getService(String name) {
		if (MAIN_SERVICE.equals(name)) {
			return mainBinder;
		}
		return EXTEND_SERVICE.equals(name) ? extendBinder : null;
	}

	// ---- what a run presents and reads ----

	/** Swipes a card once: the pending magnetic search reads it, or else the next one. */
	public synchronized void swipe(MagCard card) {
		swiped = card;
		if (magSearch != null) {
			sendMagEvent(magSearch);
		}
	}

	public synchronized void insert(SmartCard card) {
		inserted = card;
		insertedPowered = false;
		if (icSearch != null) {
			sendIcEvent(icSearch);
		}
	}

	public synchronized void removeInserted() {
		inserted = null;
		insertedPowered = false;
	}

	public synchronized void tap(SmartCard card) {
		tapped = card;
		if (rfSearch != null) {
			sendRfEvent(rfSearch);
		}
		emv.onTap(card);
	}

	public synchronized void removeTapped() {
		tapped = null;
	}

	synchronized SmartCard insertedCard() {
		return inserted;
	}

	synchronized SmartCard tappedCard() {
		return tapped;
	}

	public List<String> printedLines() {
		return paper.lines();
	}

	public int printJobs() {
		return paper.jobs();
	}

	/** Printer status answered from now on: 0 ready, 0xF0 out of paper, and so on. */
	public synchronized void setPrinterStatus(int status) {
		printerStatus = status;
	}

	public synchronized boolean isLedOn(int index) {
		return leds[index];
	}

	public synchronized boolean isLoggedIn(String pkg) {
		return observers.containsKey(pkg);
	}

	/** Takes the cards away and clears paper, LEDs, searches and pending events; logins stay. */
	public synchronized void reset() {
		for (Pending p : pending) {
			p.future.cancel(false);
		}
		pending.clear();
		swiped = null;
		inserted = null;
		tapped = null;
		insertedPowered = false;
		magSearch = null;
		icSearch = null;
		rfSearch = null;
		printerStatus = 0;
		paper.clear();
		for (int i = 0; i < leds.length; i++) {
			leds[i] = false;
		}
		emv.reset();
	}

	// ---- events ----

	interface Payload {
		/** Writes the payload after the event id; false sends nothing. */
		boolean write(Parcel p);
	}

	private static final class Pending {
		final int eventId;
		final String pkg;
		ScheduledFuture<?> future;

		Pending(int eventId, String pkg) {
			this.eventId = eventId;
			this.pkg = pkg;
		}
	}

	/** Sends event eventId to pkg's observer from the worker thread, once the request returned. */
	synchronized void sendEvent(final String pkg, final int eventId, final Payload payload) {
		final Pending p = new Pending(eventId, pkg);
		p.future = worker.schedule(new Runnable() {
			public void run() {
				deliver(p, payload);
			}
		}, EVENT_DELAY_MS, TimeUnit.MILLISECONDS);
		pending.add(p);
	}

	private void deliver(Pending p, Payload payload) {
		IBinder observer;
		Parcel data = Parcel.obtain();
		try {
			synchronized (this) {
				if (!pending.remove(p)) {
					return;
				}
				observer = observers.get(p.pkg);
				if (observer == null) {
					return;
				}
				data.writeInt(p.eventId);
				if (!payload.write(data)) {
					return;
				}
			}
			observer.transact(1, data, null, IBinder.FLAG_ONEWAY);
		} catch (RemoteException e) {
			// the app is gone: nothing to tell
		} finally {
			data.recycle();
		}
	}

	synchronized void cancelEvents(int eventId) {
		Iterator<Pending> i = pending.iterator();
		while (i.hasNext()) {
			Pending p = i.next();
			if (p.eventId == eventId) {
				p.future.cancel(false);
				i.remove();
			}
		}
	}

	private synchronized void dropPackage(String pkg) {
		Iterator<Pending> i = pending.iterator();
		while (i.hasNext()) {
			Pending p = i.next();
			if (pkg == null ? p.pkg == null : pkg.equals(p.pkg)) {
				p.future.cancel(false);
				i.remove();
			}
		}
		if (pkg != null) {
			magSearch = pkg.equals(magSearch) ? null : magSearch;
			icSearch = pkg.equals(icSearch) ? null : icSearch;
			rfSearch = pkg.equals(rfSearch) ? null : rfSearch;
		}
	}

	// The search events read the card when they are sent, so a card taken away meanwhile is not
	// reported and a stopped search reports nothing.

	private void sendMagEvent(String pkg) {
		sendEvent(pkg, 0x101, new Payload() {
			public boolean write(Parcel p) {
				MagCard card = swiped;
				if (card == null) {
					return false;
				}
				swiped = null;
				magSearch = null;
				p.writeInt(0);
				for (int i = 0; i < 3; i++) {
					p.writeInt(card.state(i));
					p.writeString(card.track(i));
				}
				return true;
			}
		});
	}

	private void sendIcEvent(String pkg) {
		sendEvent(pkg, 0x401, new Payload() {
			public boolean write(Parcel p) {
				icSearch = null;
				p.writeInt(inserted != null ? 0 : ERROR_FAILED);
				return true;
			}
		});
	}

	private void sendRfEvent(String pkg) {
		sendEvent(pkg, 0x301, new Payload() {
			public boolean write(Parcel p) {
				rfSearch = null;
				if (tapped != null) {
					p.writeInt(0);
					p.writeInt(tapped.getRfType());
				} else {
					p.writeInt(ERROR_CARD_TIMEOUT);
				}
				return true;
			}
		});
	}

	private void sendExchange(String pkg, int eventId, final String port, SmartCard card, boolean powered, byte[] apdu) {
		final int result = card != null && powered && apdu != null ? 0 : ERROR_FAILED;
		final byte[] response = result == 0 ? card.transmit(apdu) : new byte[0];
		sendEvent(pkg, eventId, new Payload() {
			public boolean write(Parcel p) {
				p.writeString(port);
				p.writeInt(result);
				p.writeByteArray(response);
				return true;
			}
		});
	}

	// ---- requests ----

	private static void answer(Parcel reply, int value) {
		if (reply != null) {
			reply.writeInt(value);
		}
	}

	private static String gbk(byte[] b) {
		if (b == null) {
			return null;
		}
		try {
			return new String(b, "GBK");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/** Protocol of an ATR: the T of TD1 when the ATR has one, else T=0. */
	private static int protocolOf(byte[] atr) {
		if (atr.length > 1 && (atr[1] & 0x80) != 0) {
			int i = 2 + Integer.bitCount(atr[1] & 0x70) - 1;
			if (i < atr.length) {
				return atr[i] & 0x0F;
			}
		}
		return 0;
	}

	private synchronized void request(String pkg, int id, Parcel in, Parcel reply) {
		switch (id) {
		case 0x001: // magnetic search
			magSearch = pkg;
			if (swiped != null) {
				sendMagEvent(pkg);
			}
			break;
		case 0x002: // magnetic stop
			magSearch = null;
			cancelEvents(0x101);
			break;
		case 0x101: { // print a command stream; the result comes as event 0x201
			final int result = printerStatus != 0 ? printerStatus : (paper.print(in) ? 0 : ERROR_FAILED);
			sendEvent(pkg, 0x201, new Payload() {
				public boolean write(Parcel p) {
					p.writeInt(result);
					return true;
				}
			});
			break;
		}
		case 0x102: // printer status
			answer(reply, printerStatus);
			break;
		case 0x201: // contactless search
			rfSearch = pkg;
			if (tapped != null) {
				sendRfEvent(pkg);
			}
			break;
		case 0x202: // contactless stop
			rfSearch = null;
			cancelEvents(0x301);
			break;
		case 0x203: // contactless card present
			answer(reply, tapped != null ? 1 : 0);
			break;
		case 0x204: // contactless halt
			break;
		case 0x205: { // contactless activation
			final SmartCard card = tapped;
			sendEvent(pkg, 0x302, new Payload() {
				public boolean write(Parcel p) {
					if (card != null) {
						p.writeInt(0);
						p.writeByteArray(card.getActivation());
					} else {
						p.writeInt(ERROR_CARD_TIMEOUT);
					}
					return true;
				}
			});
			break;
		}
		case 0x206: // contactless APDU
			sendExchange(pkg, 0x303, gbk(in.createByteArray()), tapped, true, in.createByteArray());
			break;
		case 0x20E: { // contactless reader LED
			int on = in.readInt();
			int index = in.readInt();
			if (index >= 0 && index < leds.length) {
				leds[index] = on != 0;
				answer(reply, 0);
			} else {
				answer(reply, ERROR_FAILED);
			}
			break;
		}
		case 0x20F: // contactless parameter
			answer(reply, 0);
			break;
		case 0x301: // contact search
			icSearch = pkg;
			if (inserted != null) {
				sendIcEvent(pkg);
			}
			break;
		case 0x302: // contact stop
			icSearch = null;
			cancelEvents(0x401);
			break;
		case 0x303: // contact card present
			answer(reply, inserted != null ? 1 : 0);
			break;
		case 0x304: // contact halt
			break;
		case 0x305: { // CPU card power-up: name, mode, voltage
			final SmartCard card = inserted;
			insertedPowered = card != null;
			sendEvent(pkg, 0x403, new Payload() {
				public boolean write(Parcel p) {
					if (card != null && card == inserted) {
						byte[] atr = card.getAtr();
						p.writeInt(0);
						p.writeInt(protocolOf(atr));
						p.writeByteArray(atr);
					} else {
						p.writeInt(ERROR_FAILED);
					}
					return true;
				}
			});
			break;
		}
		case 0x306: // CPU card power-down
			insertedPowered = false;
			answer(reply, 0);
			break;
		case 0x307: // CPU card APDU
			sendExchange(pkg, 0x402, gbk(in.createByteArray()), inserted, insertedPowered, in.createByteArray());
			break;
		case 0x00FF0002: // EMV L2
			emv.request(pkg, in, reply);
			break;
		default:
			answer(reply, ERROR_FAILED);
			break;
		}
	}

	private synchronized void login(IBinder observer, String pkg, Parcel reply) {
		dropPackage(pkg);
		observers.put(pkg, observer);
		answer(reply, 0);
	}

	private synchronized void logout(String pkg) {
		dropPackage(pkg);
		observers.remove(pkg);
	}

	private class MainService extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case 2: // login
			case 7: { // login with the device list
				IBinder observer = data.readStrongBinder();
				String pkg = data.readString();
				login(observer, pkg, reply);
				return true;
			}
			case 3: // logout
				logout(data.readString());
				return true;
			case 5: // task id of the searching activity: nothing to do here
				return true;
			case 4: {
				String pkg = data.readString();
				int id = data.readInt();
				request(pkg, id, data, reply);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	/** The extend service: setting the time is taken and ignored; nothing else is served. */
	private class ExtendService extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != 4) {
				return super.onTransact(code, data, reply, flags);
			}
			data.readString();
			answer(reply, data.readInt() == 1 ? 0 : ERROR_FAILED);
			return true;
		}
	}
}
