package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;

import com.landicorp.android.eptapi.device.Modem;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateException;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The terminal's dial-up modem (SDLC), over the SDK's Modem. dialUp() dials the hosts in the
 * background; the connection then waits for the result and carries the message over the line.
 * Without a modem, isSupport() is false, listeners get state 2 and waitForConnectResult() fails.
 */
public class ModemDevice implements CommunicationDevice, CommSimpleIODevice
{
	private static final String TAG = "ModemDevice";
	/** results of waitForConnectResult, as SimpleIODeviceConnection reads them */
	private static final int RESULT_CONNECTED = 0;
	private static final int RESULT_FAILED = 1;
	private static final int RESULT_TIMEOUT = 5;

	private static final int DIAL_IDLE = 0;
	private static final int DIAL_DIALING = 1;
	private static final int DIAL_CONNECTED = 2;
	private static final int DIAL_FAILED = 3;
	/** how long one dial waits for the line */
	private static final int DIAL_TIMEOUT_MS = 60000;

	private static ModemDevice instance = new ModemDevice();

	private Modem modem;
	private Boolean support;
	private String patch;
	private String atForEnable;
	private String prefixNumber;
	private String dialWay;
	private int bps = Modem.BPS_DEFAULT;
	private int recallTimes = 1;
	private List<String> hosts = new ArrayList<String>();
	private int totalDialCount;
	private int successDialCount;
	private int dialState = DIAL_IDLE;
	private volatile boolean aborted;
	private volatile Thread dialThread;

	private ModemDevice()
	{
	}

	public static ModemDevice getInstance()
	{
		return instance;
	}

	/**
	 * The SDK's modem, or null when its library can't be had on this device.
	 */
	private Modem getModem()
	{
		if(modem == null)
		{
			try
			{
				modem = Modem.getInstance();
			}
			catch(LinkageError e)
			{
				Log.w(TAG, "no modem library: " + e);
			}
		}
		return modem;
	}

	private boolean open()
	{
		Modem m = getModem();
		if(m == null)
		{
			return false;
		}
		if(m.open() != Modem.ERROR_NONE)
		{
			m.close();
			return false;
		}
		return true;
	}

	@Override
	public synchronized boolean isSupport()
	{
		if(support == null)
		{
			support = open();
			if(support)
			{
				modem.close();
			}
		}
		return support;
	}

	public synchronized void init(Context context)
	{
		if(isSupport() && open())
		{
			applyPatch();
		}
	}

	public synchronized void restore()
	{
		disable();
	}

	/**
	 * @param patch the modem's patch string, null to clear it; applyPatch() hands it on
	 */
	public synchronized void setPatch(String patch)
	{
		this.patch = patch;
	}

	/**
	 * Resets the modem with the patch string (a plain reset when there is none).
	 */
	public synchronized void applyPatch()
	{
		if(isSupport() && open())
		{
			modem.ioctl(Modem.CMD_RESET_MODEM, isEmpty(patch) ? null : patch);
		}
	}

	/**
	 * @param bps a line speed such as "1200" or "9600"; anything else keeps the modem's default
	 */
	public synchronized void setBps(String bps)
	{
		int[][] speeds = {{300, Modem.BPS_300}, {1200, Modem.BPS_1200}, {2400, Modem.BPS_2400},
				{9600, Modem.BPS_9600}, {14400, Modem.BPS_14400}, {19200, Modem.BPS_19200},
				{24000, Modem.BPS_24000}, {26400, Modem.BPS_26400}, {28800, Modem.BPS_28800},
				{33600, Modem.BPS_33600}, {56000, Modem.BPS_56000}};
		this.bps = Modem.BPS_DEFAULT;
		int value = parseInt(bps, 0);
		for(int[] speed : speeds)
		{
			if(speed[0] == value)
			{
				this.bps = speed[1];
			}
		}
	}

	/**
	 * @param prefix dialled before each host number, e.g. "0" for an outside line
	 */
	public synchronized void setPrefixNumber(String prefix)
	{
		this.prefixNumber = prefix;
	}

	/**
	 * @param at the init string the modem is reset with on enable()
	 */
	public synchronized void setATForEnable(String at)
	{
		this.atForEnable = at;
	}

	/**
	 * @param dialWay "DT" tone or "DP" pulse
	 */
	public synchronized void setDialWay(String dialWay)
	{
		this.dialWay = dialWay;
	}

	/**
	 * @param times how many rounds over the host numbers a dial-up makes (at least one)
	 */
	public synchronized void setRecallTimes(String times)
	{
		recallTimes = Math.max(1, parseInt(times, 1));
	}

	public synchronized void clearHosts()
	{
		hosts.clear();
	}

	public synchronized void addHost(String phone)
	{
		if(!isEmpty(phone))
		{
			hosts.add(phone);
		}
	}

	public synchronized int getTotalDialCount()
	{
		return totalDialCount;
	}

	public synchronized int getSuccessDialCount()
	{
		return successDialCount;
	}

	@Override
	public synchronized void enable()
	{
		if(isSupport() && open() && !isEmpty(atForEnable))
		{
			modem.ioctl(Modem.CMD_RESET_MODEM, atForEnable);
		}
	}

	/**
	 * Hangs up and closes the modem.
	 */
	@Override
	public void disable()
	{
		abortIO();
		synchronized(this)
		{
			if(modem != null && modem.isOpen())
			{
				modem.dialOff();
				modem.close();
			}
			dialState = DIAL_IDLE;
		}
	}

	/**
	 * Starts dialling the hosts in the background, unless a dial is under way or the line is up.
	 */
	public synchronized void dialUp()
	{
		if(dialState == DIAL_DIALING || dialState == DIAL_CONNECTED)
		{
			return;
		}
		if(!isSupport() || !open() || hosts.isEmpty())
		{
			setDialState(DIAL_FAILED);
			return;
		}
		aborted = false;
		setDialState(DIAL_DIALING);
		final List<String> numbers = new ArrayList<String>(hosts);
		final int rounds = recallTimes;
		final String prefix = isEmpty(prefixNumber) ? "" : prefixNumber + ",";
		final String way = "DP".equalsIgnoreCase(dialWay) ? "P" : "T";
		modem.initSdlc(bps, Modem.SDLCAD, Modem.SST);
		Thread dialer = new Thread("modem-dial")
		{
			@Override
			public void run()
			{
				for(int round = 0; round < rounds && !aborted && isCurrentDial(); round++)
				{
					for(String number : numbers)
					{
						if(aborted || !isCurrentDial())
						{
							break;
						}
						synchronized(ModemDevice.this)
						{
							totalDialCount++;
						}
						if(modem.dial(way + prefix + number) == Modem.ERROR_NONE && waitLine())
						{
							synchronized(ModemDevice.this)
							{
								if(isCurrentDial())
								{
									successDialCount++;
									setDialState(DIAL_CONNECTED);
								}
							}
							return;
						}
						// A superseded dial leaves the line to the new one.
						if(isCurrentDial())
						{
							modem.dialOff();
						}
					}
				}
				synchronized(ModemDevice.this)
				{
					if(isCurrentDial())
					{
						setDialState(DIAL_FAILED);
					}
				}
			}
		};
		dialThread = dialer;
		dialer.start();
	}

	/**
	 * Whether the calling thread is the latest dial thread.
	 */
	private boolean isCurrentDial()
	{
		return Thread.currentThread() == dialThread;
	}

	/**
	 * Polls the line until it is up, fails, times out or the dial is aborted.
	 */
	private boolean waitLine()
	{
		long end = System.currentTimeMillis() + DIAL_TIMEOUT_MS;
		while(!aborted && isCurrentDial() && System.currentTimeMillis() < end)
		{
			int status = modem.getLineStatus(null);
			if(status == Modem.STATE_OK)
			{
				return true;
			}
			if(status != Modem.STATE_INPROCESS)
			{
				return false;
			}
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}

	private synchronized void setDialState(int state)
	{
		dialState = state;
		notifyAll();
	}

	@Override
	public synchronized int waitForConnectResult(int timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while(dialState == DIAL_DIALING && !aborted)
		{
			long left = end - System.currentTimeMillis();
			if(left <= 0)
			{
				return RESULT_TIMEOUT;
			}
			try
			{
				wait(left);
			}
			catch(InterruptedException e)
			{
				return RESULT_FAILED;
			}
		}
		if(!isSupport())
		{
			return Modem.ERROR_NOTSUPPORT;
		}
		return dialState == DIAL_CONNECTED && !aborted ? RESULT_CONNECTED : RESULT_FAILED;
	}

	@Override
	public void write(byte[] b, int off, int len, int timeoutMs) throws CommunicateException
	{
		checkLine();
		if(modem.write(timeoutMs, b, off, len) != Modem.ERROR_NONE)
		{
			throw new CommunicateException("modem write failed");
		}
	}

	@Override
	public int read(byte[] b, int off, int len, int timeoutMs) throws CommunicateException
	{
		checkLine();
		int count = modem.read(timeoutMs, b, off, len);
		if(aborted)
		{
			throw new CommunicateInterruptException();
		}
		return count;
	}

	private synchronized void checkLine() throws CommunicateException
	{
		if(aborted)
		{
			throw new CommunicateInterruptException();
		}
		if(dialState != DIAL_CONNECTED)
		{
			throw new CommunicateException("modem not connected");
		}
	}

	@Override
	public synchronized void abortIO()
	{
		aborted = true;
		notifyAll();
	}

	/**
	 * Reports state 0 when the modem is there, 2 when it is not.
	 */
	@Override
	public void listenState(OnStateChangeListener listener)
	{
		listener.onStateChanged(isSupport() ? 0 : 2);
	}

	@Override
	public void stopListen()
	{
	}

	@Override
	public InetAddress getAddress()
	{
		return null;
	}

	/**
	 * Drops the line, so that the next dial-up dials again.
	 */
	@Override
	public synchronized void reset()
	{
		aborted = true;
		if(modem != null && modem.isOpen())
		{
			modem.dialOff();
		}
		setDialState(DIAL_IDLE);
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static int parseInt(String s, int def)
	{
		try
		{
			return s == null ? def : Integer.parseInt(s.trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}
}
