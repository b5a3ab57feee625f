/*
 * Runs one packet exchange at a time with a remote host over the device that the "type" setting
 * names, and reports progress and outcome to registered listeners. transferPacket waits for any
 * earlier worker thread, then configures the device. waitForReady then watches the device state
 * until it reports ready or the "timeout" setting runs out. On ready, transferInner starts a
 * worker thread that packs, adds a MAC when signing, prepends a header, exchanges bytes through
 * sendAndRecv, strips the response header, unpacks and checks the MAC. init supplies the settings
 * behind every parameter lookup, and the kept connection, wait timer and abort handler tie
 * transfer, abort and hangUp together.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class Communication
{
	/**
	 * Receives each STATE_ value as the exchange moves through its phases.
	 */
	public interface OnTransferStateChangeListener
	{
		void onCommunicationStateChange(int state);
	}
	/**
	 * Called with a RESULT_ code and a message when a transfer ends, is aborted, or times out
	 * waiting for the device.
	 */
	public interface OnTransferResultListener
	{
		void onTransferFinish(int result, String errorMessage);
	}
	/**
	 * Phase codes run consecutively from 0, so STATE_WAITING_DEVICE_READY comes out as 8.
	 */
	public static final int STATE_READY = 0;
	public static final int STATE_START = STATE_READY + 1;
	public static final int STATE_CONNECTING = STATE_START + 1;
	public static final int STATE_SENDING = STATE_CONNECTING + 1;
	public static final int STATE_RECEIVING = STATE_SENDING + 1;
	public static final int STATE_PACKING= STATE_RECEIVING + 1;
	public static final int STATE_UNPACKING = STATE_PACKING + 1;
	public static final int STATE_TRANSFERING = STATE_UNPACKING + 1;
	public static final int STATE_WAITING_DEVICE_READY = STATE_TRANSFERING + 1;
	//网络传输后消息，提供给上层显示
	public static final int RESULT_SUCCESS = 0;
	/**
	 * Result codes also run consecutively from RESULT_SUCCESS at 0, so RESULT_ABORT comes out as
	 * 11.
	 */
	public static final int RESULT_IO_ERROR = RESULT_SUCCESS + 1;
	public static final int RESULT_CONNECT_TIMEOUT =  RESULT_IO_ERROR + 1;
	public static final int RESULT_SEND_TIMEOUT =  RESULT_CONNECT_TIMEOUT + 1;
	public static final int RESULT_RECV_TIMEOUT =  RESULT_SEND_TIMEOUT + 1;
	public static final int RESULT_CALCMAC_ERROR = RESULT_RECV_TIMEOUT+ 1;
	public static final int RESULT_CHECKMAC_ERROR = RESULT_CALCMAC_ERROR + 1;
	public static final int RESULT_OTHER_ERROR = RESULT_CHECKMAC_ERROR + 1;
	public static final int RESULT_PACK_ERROR = RESULT_OTHER_ERROR + 1;
	public static final int RESULT_UNPACK_ERROR =  RESULT_PACK_ERROR + 1;
	public static final int RESULT_REJECT =  RESULT_UNPACK_ERROR + 1;
	public static final int RESULT_ABORT =  RESULT_REJECT + 1;
	private static final String TAG = "Communication";
	
	/**
	 * Created at class load and returned by getInstance, so all callers share the same settings,
	 * listeners and kept connection.
	 */
	private static Communication instance = new Communication();
	
	/**
	 * Runnable of the most recent worker thread; abort sets its flag.
	 */
	private TransferProcess transferProcess;
	private Thread transferThread;
	/**
	 * Tracks the connection in use so that abort can interrupt it from another thread.
	 */
	private ConnectionAbortHandler connectionAbortHandler = new ConnectionAbortHandler();
	private OnTransferStateChangeListener onStateChange;
	private OnTransferResultListener onTransferResult;
	private SyncedSettings settings;
	/**
	 * Timer of the latest waitForReady call; abort cancels it to stop waiting for the device.
	 */
	private Timer waitReadyTimer;
	/**
	 * Reused across transfers while keep_alive is "true". It is dropped after a failed transfer,
	 * on hangUp, or when a transfer runs without keep-alive.
	 */
	private Connection keepLiveConnection;
	/**
	 * When true, preDial prepares only modem devices.
	 */
	private boolean onlyPreDialForModem;
	public static Communication getInstance()
	{
		return instance;
	}
	
	/**
	 * Stores the settings and initializes each device singleton that reports support; the modem
	 * receives its "modem.patch" value before its own init.
	 */
	public synchronized void init(Context context, SyncedSettings settings)
	{
		this.settings = settings;
		if(Wireless.getInstance().isSupport())
		{
			Wireless.getInstance().init(context);
		}
		if(Ethernet.getInstance().isSupport())
		{
			Ethernet.getInstance().init(context);
		}
		if(ModemDevice.getInstance().isSupport())
		{
			ModemDevice.getInstance().setPatch(settings.getValue("modem.patch"));
			ModemDevice.getInstance().init(context);
		}
		if(Wifi.getInstance().isSupport())
		{
			Wifi.getInstance().init(context);
		}
	}
	
	/**
	 * Calls restore on the same supported devices that init set up.
	 */
	public synchronized void restore()
	{
		if(Wireless.getInstance().isSupport())
		{
			Wireless.getInstance().restore();
		}
		if(Ethernet.getInstance().isSupport())
		{
			Ethernet.getInstance().restore();
		}
		if(ModemDevice.getInstance().isSupport())
		{
			ModemDevice.getInstance().restore();
		}
		if(Wifi.getInstance().isSupport())
		{
			Wifi.getInstance().restore();
		}
	}
	public void setOnlyPreDialForModem(boolean only)
	{
		onlyPreDialForModem = only;
	}
	
	/**
	 * Needs init to have supplied settings first, unlike getParameter, which returns null without
	 * them.
	 */
	public synchronized void setParameter(String key, String value)
	{
		settings.setValue(key, value);
	}
	
	public synchronized void syncParameters()
	{
		settings.sync();
	}
	
	public synchronized String getParameter(String key)
	{
		return settings == null? null : settings.getValue(key);
	}
	
	public synchronized void setOnTransferStateChangeListener(OnTransferStateChangeListener onStateChange)
	{
		this.onStateChange = onStateChange;
	}
	
	/**
	 * Cancelling the wait timer reports RESULT_ABORT through its cancel override if the device
	 * wait is still running. The return value only says whether a worker thread was alive. In that
	 * case its flag is set and its current connection is aborted through the handler.
	 */
	public boolean abort()
	{
		boolean abort = true;
		if(waitReadyTimer != null)
		{
			waitReadyTimer.cancel();
		}
		if(transferThread != null && transferThread.isAlive())
		{
			transferProcess.setAbort(true);
			connectionAbortHandler.abort();
		}
		else
		{
			abort  = false;
		}
		return abort;
	}
	/**
	 * Prepares the device ahead of a transfer; for a modem this already starts dialing. The init
	 * result is not returned.
	 */
	public void preDial()
	{
		CommunicationDevice device = getDevice();
		if(onlyPreDialForModem)
		{
			if(device instanceof ModemDevice)
			{
				initDevice(device);
			}
		}
		else
		{
			initDevice(device);
		}
	}
	/**
	 * Disables the modem if it is the configured device, and in every case drops the kept
	 * connection.
	 */
	public void hangUp()
	{
		CommunicationDevice device = getDevice();
		if(device instanceof ModemDevice)
		{
			ModemDevice m = (ModemDevice)device;
			m.disable();
		}
		disconnectKeepLiveConnection();
	}
	
	/**
	 * Runs under the Communication lock. Disconnect errors are only printed, and the field is
	 * cleared in finally so the next keep-alive transfer connects anew.
	 */
	private void disconnectKeepLiveConnection()
	{
		synchronized(this)
		{
			if(keepLiveConnection != null)
			{
				try
				{
					keepLiveConnection.disconnect();
				}
				catch (CommunicateInterruptException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					keepLiveConnection = null;
				}
			}
		}
	
	}
	/**
	 * With no configured device, the listener is told it is ready at once. Otherwise the "timeout"
	 * setting, in seconds and 60 when absent, limits the wait: "30" schedules the timeout task
	 * after 30000 ms. The timeout task, a device state of 0, or an outside cancel each end the
	 * wait by setting isStoped under the timer's lock, so the listener gets at most one of onReady
	 * or onTimeout.
	 */
	public synchronized void waitForReady(final OnReadyListener listener)
	{
		final CommunicationDevice device = getDevice();
		if(device == null)
		{
			listener.onReady();
		}
		else
		{
			String strTimeout = getParameter("timeout");
			if(strTimeout == null)
			{
				strTimeout = "60";
			}
			// A non-numeric timeout setting makes parseInt throw NumberFormatException here.
			int timeout = Integer.parseInt(strTimeout);
			waitReadyTimer = new Timer()
			{
				// Fires when the delay elapses before the device reports ready: it stops
				// listening, resets the device and reports the timeout.
				TimerTask task = new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized(waitReadyTimer)
						{
							if(!isStoped)
							{
								device.stopListen();
								device.reset();
								isInner = true;
								waitReadyTimer.cancel();
								listener.onTimeout();
							}
						}
					}
				};
				// Set before the timer's own paths call cancel, so that cancel can tell those
				// apart from an abort from outside.
				private boolean isInner;
				@Override
				public synchronized void cancel()
				{
					super.cancel();
					if(!isStoped)
					{
						device.stopListen();
						isStoped = true;
						if(!isInner)
						{
							notifyResult(RESULT_ABORT, "用户取消");
						}
					}
				}
				// True once waiting has ended by any path; this guards against a second outcome.
				private boolean isStoped;
				@Override
				public void schedule(TimerTask task, long delay)
				{
					super.schedule(this.task, delay);
					device.listenState(new OnStateChangeListener()
					{
						@Override
						public void onStateChanged(int state)
						{
							Log.d(TAG, "-----------------------------state------------------------" + state);
							// A device state of 0 is treated as ready.
							if(state == 0)
							{
								synchronized(waitReadyTimer)
								{
									if(!isStoped)
									{
										device.stopListen();
										isInner = true;
										waitReadyTimer.cancel();
										listener.onReady();
									}
								}
							}
						}
						@Override
						public void onStateMessageReceived(String msg)
						{
							
						}});
				}
			};
			waitReadyTimer.schedule(null, timeout * 1000);
			
		}
	}
	/**
	 * Returns null when no device is configured or the device has no address. If the reflective
	 * write fails, the error is only printed and the unresolved localhost address with port 0 is
	 * returned as is.
	 */
	public SocketAddress getLocalAddress()
	{
		SocketAddress ret = null;
		CommunicationDevice device = getDevice();
		if(device == null)
		{
			Log.w(TAG, "the device has not config when get local address");
		}
		else
		{
			InetAddress localIp = device.getAddress();
			if(localIp != null)
			{
				// 通过反射把设备的本地地址写入InetSocketAddress
				ret = InetSocketAddress.createUnresolved("localhost", 0);
				Field addrInFSA  = null;
				try
				{
					addrInFSA = ret.getClass().getDeclaredField("addr");
					addrInFSA.setAccessible(true);
					addrInFSA.set(ret, localIp);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	/**
	 * Maps "type" to a device. "wireless", "eth", "modem" and "wifi" give the shared singletons,
	 * any value starting with "nul_" gives a new NulCommDevice on each call, and anything else
	 * gives null.
	 */
	private CommunicationDevice getDevice()
	{
		CommunicationDevice device = null;
		String typeName = getParameter("type");
		if(typeName == null)
		{
			Log.e(TAG, "the device type of communication is not exist!");
			return null;
		}
		if(typeName.equals("wireless"))
		{
			device = Wireless.getInstance();
		}
		else if(typeName.equals("eth"))
		{
			device = Ethernet.getInstance();
		}
		else if(typeName.equals("modem"))
		{
			device = ModemDevice.getInstance();
		}
		else if(typeName.equals("wifi"))
		{
			device = Wifi.getInstance();
		}
		else if(typeName.startsWith("nul_"))
		{
			device = new NulCommDevice();
		}
		return device;
	}
	
	/**
	 * Wraps initDeviceInner and logs a warning when it fails.
	 */
	private boolean initDevice(CommunicationDevice device)
	{
		boolean result;
		if(!initDeviceInner(device))
		{
			Log.w(TAG, "Comm Device Init Fail!");
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Configures the device from its settings and reports whether that worked; a null or unknown
	 * device gives false.
	 */
	private boolean initDeviceInner(CommunicationDevice device)
	{
		boolean sure = true;
		if(device instanceof Wireless)
		{
			String apnEnable = getParameter("wireless.apnEnabled");
			// APN开关关闭时，走系统默认的APN
			if("false".equals(apnEnable))
			{
				device.enable();
				Log.i(TAG, " ---------- use system wireless apn ---------- ");
			}
			else
			{
				// The && chain stops at the first step that returns false, so a rejected APN skips
				// the auth info and applyChange.
				Wireless wireless = (Wireless)device;
				sure = wireless.setApn(getParameter("wireless.apn"))
						&&	wireless.setAuthInfo(getParameter("wireless.username"),getParameter("wireless.password") )
						&& wireless.applyChange();
			}
		}
		else if(device instanceof Ethernet)
		{
			Ethernet ethernet = (Ethernet)device;
			
			String dhcp = getParameter("eth.useDhcp");
			
			// Any value other than exactly "true", including an absent setting, selects the static
			// address from eth.localIp, eth.mask and eth.gateway.
			if(!"true".equals(dhcp))
			{
				ethernet.setStaticIpConfig(getParameter("eth.localIp"), getParameter("eth.mask"), getParameter("eth.gateway"));
				ethernet.setUseStaticIp(true);
			}
			else
			{
				ethernet.setUseStaticIp(false);
			}
			sure = ethernet.applyChange();
		}
		else if(device instanceof ModemDevice)
		{
			ModemDevice modem = (ModemDevice)device;
			modem.setBps(getParameter("modem.bps"));
			modem.setPrefixNumber(getParameter("modem.prefix"));
			// Number of host numbers. With "2", modem.phone1 and modem.phone2 are added after the
			// old list is cleared; an absent setting adds none.
			String hostCountStr = getParameter("modem.phoneNum");
			if(hostCountStr == null)
			{
				hostCountStr = "0";
			}
			modem.setATForEnable(getParameter("modem.atOnEnable"));
			modem.setDialWay(getParameter("modem.dialWay"));
			modem.setRecallTimes(getParameter("modem.recallTimes"));
			int hostCount = Integer.parseInt(hostCountStr);
			modem.clearHosts();
			for(int i = 0; i < hostCount; i++)
			{
				modem.addHost(getParameter("modem.phone" + (i + 1)));
			}
			// Enabling and dialing are not checked, so this branch reports success whatever they
			// do.
			modem.enable();
			modem.dialUp();
			sure = true;
		}
		else if(device instanceof Wifi || device instanceof NulCommDevice)
		{
			sure= true;
		}
		else
		{
			sure = false;
		}
		return sure;
	}
	public synchronized void setOnTransferResultListener(OnTransferResultListener listener)
	{
		onTransferResult = listener;
	}
	/**
	 * True while the worker thread of the latest transfer is still running.
	 */
	public synchronized boolean isTransfering()
	{
		return transferThread != null && transferThread.isAlive();
	}
	/**
	 * If an earlier worker thread stays alive, this gives up without notifying anyone: with RETRY
	 * at 5 it sleeps at most four times for 100 ms. The device init result is ignored. A device
	 * that never reports ready ends in RESULT_CONNECT_TIMEOUT; on ready, the exchange runs on a
	 * new worker thread.
	 */
	public void transferPacket(final BaseConnectionFactory<?> factory, final Packet sendPacket, final Packet recvPacket, final boolean sign)
	{
		int retryTimes = RETRY;
		while(transferThread != null && transferThread.isAlive())
		{
			if(--retryTimes > 0)
			{
				try
				{
					Log.w(TAG, "the working thread is not end! sleep 100 msec to retry! [" + retryTimes + "]");
					Thread.sleep(100);
				}
				catch (InterruptedException e1)
				{
				}
			}
			else
			{
				Log.w(TAG, "transfer packet fail, the working thread is not end after retry!");
				return;
			}
		}
		notifyState(Communication.STATE_START);
		initDevice(getDevice());
		notifyState(Communication.STATE_WAITING_DEVICE_READY);
		waitForReady(new OnReadyListener()
		{
			public void onTimeout()
			{
				notifyResult(Communication.RESULT_CONNECT_TIMEOUT, "网络初始化失败");
			}
			
			public void onReady()
			{
				Log.d(TAG, "===========================SEND START==========================");
				transferInner(factory, sendPacket, recvPacket, sign);
			}
		});
	}
	/**
	 * The abort flag is checked before packing and again just before any network I/O, so an abort
	 * in between stops the transfer without sending.
	 */
	private void transferInner(final BaseConnectionFactory<?> factory, final Packet sendPacket, final Packet recvPacket, final boolean sign)
	{
		transferThread = new Thread(transferProcess = new TransferProcess()
		{
			public void run()
			{
		        if(isAbort())
		        {
		        	notifyResult(RESULT_ABORT,"用户取消");
		        	return;
		        }
		        // Set only when unpacking and the MAC check both pass. Otherwise the finally block
		        // drops the kept connection, so the next transfer connects anew.
		        boolean transferSuccess = false;
				try
				{
					Log.d("XMLPackage", sendPacket.toXML());
					notifyState(Communication.STATE_PACKING);
					// A null result means packing failed; the packet's own error text is used when
					// it has one.
					byte[] data = sendPacket.toBinary();
					if(data == null)
					{
						String error = sendPacket.getError();
						if(error!= null)
						{
							notifyResult(Communication.RESULT_PACK_ERROR, error);
						}
						else
						{
							notifyResult(Communication.RESULT_PACK_ERROR, "打包失败");
						}
						return;
					}
					
					BaseMacCalculator<?> macCalculator;
					// Unsigned transfers pass a null calculator, which makes addMac and checkMac
					// both succeed without a MAC.
					if(!sign)
					{
						macCalculator = null;
					}
					else
					{
						macCalculator = factory.createMacCalculator();
					}
					// The MAC is written into the tail of data before the header is prepended, so
					// it does not cover the header.
					if(!addMac(macCalculator, sendPacket, data))
					{
						notifyResult(Communication.RESULT_CALCMAC_ERROR, "MAC计算失败");
						return;
					}
					PacketHeaderHandler headerHandler = factory.createPacketHeaderHandler(settings);
					if(isAbort())
					{
			        	notifyResult(RESULT_ABORT,"用户取消");
			        	return;
					}
					// The response header length is whatever getHeader returns for this response.
					// Only the remaining bytes reach fromBinary and the MAC check.
					byte[] responseData = sendAndRecv(factory,appendHeader(headerHandler, data, sendPacket));
					byte[] resHeader = headerHandler.getHeader(responseData);
					responseData = removeHeader(responseData, resHeader.length);
					recvPacket.setHeader(resHeader);
					notifyState(Communication.STATE_UNPACKING);

					if(!recvPacket.fromBinary(responseData))
					{					
                        Log.d("Communicaion", "unpack error - "+recvPacket.getError());
						String error = recvPacket.getError();
						if(error != null)
						{
							notifyResult(Communication.RESULT_UNPACK_ERROR, error);
						}
						else
						{
							notifyResult(Communication.RESULT_UNPACK_ERROR, "解包失败");
						}
					}
					else if(!checkMac(macCalculator, recvPacket, responseData))
					{
						notifyResult(Communication.RESULT_CHECKMAC_ERROR, "本地MAC校验错!");
					}
					else
					{
						transferSuccess = true;
						notifyResult(RESULT_SUCCESS, "数据传输成功");
					}
					Log.d("XMLPackageResponse", recvPacket.toXML());
				}
				catch (CommunicateTimeoutException e)
				{
					e.printStackTrace();
					notifyResult(e.isConnecting()?Communication.RESULT_CONNECT_TIMEOUT : Communication.RESULT_RECV_TIMEOUT, e.getMessage());
				}
				catch (IOException e)
				{
					e.printStackTrace();
					notifyResult(Communication.RESULT_IO_ERROR, "通讯失败，请稍后重试");
				}
				catch (CommunicateRejectException e)
				{
					notifyResult(Communication.RESULT_REJECT, e.getMessage());
				}
                catch (CommunicateInterruptException e)
                {
                	notifyResult(Communication.RESULT_ABORT, "用户取消");
                }
                finally
                {
                	if(!transferSuccess)
                	{
                		disconnectKeepLiveConnection();
                	}
                }
                // Clears the handler's connection once the exchange is over, so a later abort does
                // not touch it.
                connectionAbortHandler.reset();
        		Log.i(TAG,"----=====================-transfer end-======================----- ");
			}
		});
		transferThread.start();
	}
	
	private static void disconnectQuietly(Connection connection)
	{
		try
		{
			connection.disconnect();
		}
		catch (Exception e)
		{
			// The exchange's own failure is the one passed on.
			e.printStackTrace();
		}
	}
	
	private static final int RETRY = 5;
	
	/**
	 * With keep_alive "true", an existing kept connection is reused without connecting again;
	 * otherwise a new one comes from the factory. Without keep-alive, any kept connection is
	 * dropped first and the new one is disconnected after use. Simple IO connections do the whole
	 * exchange in one call, while others connect, send and receive, reporting each phase.
	 */
	private byte[] sendAndRecv(final BaseConnectionFactory<?> factory, byte[] data) 
			throws 
				CommunicateTimeoutException, 
				IOException, 
				CommunicateRejectException, CommunicateInterruptException
	{
        byte[] result = null;
        boolean keepAlive = "true".equals(getParameter("keep_alive"));
        boolean connectFirst = true;
        if(keepAlive)
        {
            if(keepLiveConnection != null)
            {
                connectFirst = false;
            }
        }
        Connection connection = null;
        if(keepAlive)
        {
            connection = keepLiveConnection;
        }
        else
        {
        	disconnectKeepLiveConnection();
        }
        
        if(connection == null)
        {
            connection = factory.createConnection(settings);
        }
        // The first connection made in keep-alive mode becomes the kept one for later transfers.
        if(keepAlive)
        {
            if(keepLiveConnection == null)
            {
                keepLiveConnection = connection;
            }
        }
        // Registered before any I/O so that abort() can reach it during connect, send or receive.
        connectionAbortHandler.setConnection(connection);
        if(connection.isSimpleIO())
        {
        	notifyState(STATE_TRANSFERING);
        	result = connection.simpleSendAndReceive(getLocalAddress(), data);
        }
        else
        {
        	Log.d(TAG, "connecting --------------- ");
        	boolean done = false;
        	try
        	{
        	if(connectFirst)
        	{
        		Communication.this.notifyState(STATE_CONNECTING);
        		connection.connect(getLocalAddress());
        	}
        	Log.d(TAG, "sending --------------- ");
        	Communication.this.notifyState(STATE_SENDING);
        	
        	connection.send(data);
        	Log.d(TAG, "receiving --------------- ");
        	Communication.this.notifyState(STATE_RECEIVING);
        	result = connection.receive();
        	done = true;
        	}
        	finally
        	{
        		// Failures without keep-alive close the connection here; with keep-alive, the
        		// caller's finally drops it instead.
        		if(!keepAlive && !done)
        		{
        			disconnectQuietly(connection);
        		}
        	}
        	// Reached only after a successful exchange, so the connection is closed normally and
        	// its errors propagate.
        	if(!keepAlive)
        	{
        		connection.disconnect();
        	}
        }
        return result;
	}
	
	/**
	 * V2 handlers build the header from the packed data and the packet; other handlers build it
	 * alone. The result is header then data, so a 2-byte header and 100 data bytes give 102 bytes.
	 */
	private <T extends Packet>  byte[] appendHeader(PacketHeaderHandler headerHandler, byte[] data, T sendPacket)
	{
		byte[] header;
		if(headerHandler instanceof PacketHeaderHandlerV2)
		{
			header = ((PacketHeaderHandlerV2)headerHandler).makeHeader(data, sendPacket);
		}
		else
		{
			header = headerHandler.makeHeader();
		}
		byte[] result = new byte[data.length + header.length];
		System.arraycopy(header,0,result, 0, header.length);
		System.arraycopy(data,0,result,header.length,data.length);
		return result;
	}
	
	/**
	 * Drops the first headerLen bytes: 105 bytes with a 5-byte header leave 100.
	 */
	private byte[] removeHeader(byte[] data, int headerLen)
	{
		byte[] ret = new byte[data.length - headerLen];
		System.arraycopy(data, headerLen, ret, 0, ret.length);
		return ret;
	}
	
	/**
	 * Overwrites the last mac.length bytes of data in place, so the packed data must already
	 * reserve room for the MAC. With 64 bytes and an 8-byte MAC, bytes 56 to 63 are replaced. A
	 * null MAC from the calculator gives false.
	 */
	private <T extends Packet> boolean addMac(BaseMacCalculator<T> macCalculator, Packet packet, byte[] data)
	{
		boolean ret = true;
		if(macCalculator == null)
		{
			Log.d(TAG, "-----this transaction has no mac-----");
		}
		else
		{
			byte[] mac = macCalculator.calculateMac((T)packet, data);
			if(mac != null)
			{
				System.arraycopy(mac, 0, data, data.length - mac.length, mac.length);
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Without a calculator the check passes; otherwise the calculator judges the headerless
	 * response.
	 */
	private <T extends Packet> boolean checkMac(BaseMacCalculator<T> macCalculator, Packet packet, byte[] responseData)
	{
		boolean ret = true;
		if(macCalculator == null)
		{
			ret = true;
		}
		else
		{
			ret = macCalculator.checkMac((T)packet, responseData);
		}
		return ret;
	}
	
	/**
	 * Both notify methods run their callbacks while holding the Communication lock, including on
	 * the worker thread.
	 */
	private synchronized void notifyState(int state)
	{
		if(onStateChange!= null)
		{
			onStateChange.onCommunicationStateChange(state);
		}
	}
	
	/**
	 * The STATE_READY notice follows the result only when a result listener is set.
	 */
	private synchronized void notifyResult(int result, String errorMessage)
	{
		if(onTransferResult != null)
		{
			onTransferResult.onTransferFinish(result, errorMessage);
			notifyState(Communication.STATE_READY);
		}
	}

    /**
     * Synchronized so that abort from the caller's thread and setConnection or reset from the
     * worker do not interleave. abort clears the connection, so a repeated abort does nothing.
     */
    class ConnectionAbortHandler
    {
        private Connection connection;
        
        public synchronized void abort()
        {
            if(connection != null)
            {
                connection.abort();
                connection = null;
            }
        }
        public synchronized void setConnection(Connection connection)
        {
            this.connection = connection;
        }
        
        public synchronized void reset()
        {
            setConnection(null);
        }
    }
	
	abstract class TransferProcess implements Runnable
	{
		/**
		 * Volatile so the worker thread sees an abort set from another thread.
		 */
		private volatile boolean abort;
		public boolean isAbort()
		{
			return abort;
		}
		public void setAbort(boolean abort)
		{
			this.abort = abort;
		}
	}
	/**
	 * Ends a waitForReady call: onReady when the device reports state 0 or no device is
	 * configured, onTimeout when the wait runs out.
	 */
	public interface OnReadyListener
	{
		public void onReady();
		public void onTimeout();
	}
}
