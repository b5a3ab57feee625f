/*
 * Wraps the platform ethernet service and the system settings that hold its static IP
 * configuration, as one shared instance. init must run before any other call: it fetches the
 * manager by service name, keeps the content resolver that every settings read and write goes
 * through, and snapshots the current settings as both the backup and the last applied set.
 * Settings writes take effect only when applyChange or reset cycles the interface. applyChange
 * adds a disable only when the snapshot differs from the last applied one, and restore writes the
 * backup back without restarting. listenState runs one polling thread that posts each state change
 * to the handler, and stopListen ends it.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.os.Handler;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ethernet implements CommunicationDevice {
    /**
     * Starts true, so the first listenState goes through stopListen, which does nothing while no
     * thread exists. It is volatile because the polling thread reads it while stopListen clears it
     * from another thread.
     */
    private volatile boolean isListening = true;
    private Thread stateThread;
    private ContentResolver resolver;
    /**
     * Settings last pushed to the interface by applyChange, or the backup after restore. Fresh
     * settings are compared with it to decide whether a restart is needed.
     */
    private EthernetInfo lastInfo;
    /**
     * Settings as read at init; restore writes them back.
     */
    private EthernetInfo backupInfo;

    private static Ethernet instance = new Ethernet();
    private Object eth;
    /**
     * Built while the class is initialised together with the instance, so it binds to the looper
     * of the thread that first touches this class, and listener callbacks run on that thread.
     */
    private Handler handler = new Handler();

    private Ethernet() {

    }

    /**
     * 在使用以太网之前初始化
     *
     * @param context
     */
    public void init(Context context) {
        // The manager is kept as a plain object: callManager reaches it by reflection, while
        // enable and disable cast it to EthernetManager.
        eth = context.getSystemService("ethernet");
        resolver = context.getContentResolver();
        // Needs the resolver set on the line above, since every getter used by getInfo reads
        // through it.
        backupInfo=getInfo();
        lastInfo=backupInfo;
    }

    /**
     * 是否支持以太网
     *
     * @return
     */
    public boolean isSupport() {
        boolean support = false;
        try {
            // Support means only that the platform class can be loaded. It says nothing about
            // whether init found a service.
            Class.forName("android.net.EthernetManager");
            support = true;
        } catch (ClassNotFoundException e) {
        }
        return support;
    }

    /**
     * Reads the six settings into a fresh snapshot; strings that are not set come back as null.
     */
    private EthernetInfo getInfo() {
        EthernetInfo info = new EthernetInfo();
        info.setUseStaticIp(isUseStaticIp());
        info.setStaticIp(getStaticAddress());
        info.setStaticMask(getStaticMask());
        info.setStaticGateway(getStaticGateway());
        info.setStaticDNS1(getStaticDNS1());
        info.setStaticDNS2(getStaticDNS2());
        return info;
    }


    /**
     * Only one polling thread exists at a time: any running one is stopped and waited for before
     * the new one starts, so a second call replaces the first listener.
     */
    public synchronized void listenState(final OnStateChangeListener listener) {
        if (isListening) {
            stopListen();
        }
        isListening = true;
        stateThread = new Thread(new Runnable() {
            // Starts at -1, which no polled value equals, so the first poll always reports a
            // state.
            int lastState = -1;

            @Override
            public void run() {
                while (isListening) {
                    // Where the platform can't tell the state, the link counts as up (3) and the
                    // connection itself decides.
                    Object state = callManager("getEthernetState");
                    int currentState = state instanceof Integer ? (Integer) state : 3;
                    // Only transitions are posted; a state that holds across polls is reported
                    // once.
                    if (lastState != currentState) {
                        lastState = currentState;
                        //状态改变
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The state polled when the task was posted. The mapping
                                // reverses 0..3 into 3..0; any other value is dropped.
                                switch (currentState) {
                                    case 0:
                                        listener.onStateChanged(3);
                                        break;
                                    case 1:
                                        listener.onStateChanged(2);
                                        break;
                                    case 2:
                                        listener.onStateChanged(1);
                                        break;
                                    case 3:
                                        listener.onStateChanged(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    try {
                        // Polls ten times a second. An interrupt is logged and polling goes on, so
                        // only clearing isListening ends the loop.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        stateThread.start();
    }

    /**
     * Clears the flag and spins until the polling thread has left its loop, which can take up to
     * one 100 ms sleep. A task already posted to the handler may still run after this returns.
     */
    public synchronized void stopListen() {
        if (isListening) {
            if (stateThread != null) {
                isListening = false;
                while (stateThread.isAlive()) {
                }
                stateThread = null;
            }

        }
    }

    public static Ethernet getInstance() {
        return instance;
    }

    /**
     * Both enable and disable need init to have found the service, because the manager is cast
     * directly here rather than called by reflection.
     */
    public void enable() {
        ((EthernetManager) eth).setEthernetEnabled(true);
    }

    public void disable() {
        ((EthernetManager) eth).setEthernetEnabled(false);
    }

    /**
     * Calls a method of the ethernet manager, some of which only the terminal's ROM has. Gives
     * null where the manager or the method is missing, or the call fails.
     */
    private Object callManager(String name) {
        if (eth == null) {
            return null;
        }
        try {
            return eth.getClass().getMethod(name).invoke(eth);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * With DHCP the address comes from the manager's lease info, or is null where that info is not
     * available. With a static IP it is the address stored in settings, resolved by name.
     */
    @Override
    public InetAddress getAddress() {
        try {
            if (!isUseStaticIp()) {
                Object dhcp = callManager("getDhcpInfo");
                if (!(dhcp instanceof DhcpInfo)) {
                    return null;
                }
                int ip = ((DhcpInfo) dhcp).ipAddress;
                byte[] bytes = new byte[4];
                for (int j = 0; j < 4; j++) {
                    // ipAddress holds the first octet in its lowest byte, so bytes are taken from
                    // low to high: 0x0101A8C0 gives C0, A8, 01, 01, which is 192.168.1.1.
                    bytes[j] = (byte) (ip >> j * 8 & 255);
                }
                return InetAddress.getByAddress(bytes);
            } else {
                return InetAddress.getByName(getStaticAddress());
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getStaticAddress() {
        String ipAddress = Settings.System.getString(resolver, "ethernet_static_ip");
        return ipAddress;
    }

    private String getStaticDNS1() {
        return Settings.System.getString(resolver, "ethernet_static_dns1");
    }

    private String getStaticDNS2() {
        return Settings.System.getString(resolver, "ethernet_static_dns2");
    }

    private String getStaticGateway() {
        return Settings.System.getString(resolver, "ethernet_static_gateway");
    }

    private String getStaticMask() {
        return Settings.System.getString(resolver, "ethernet_static_netmask");
    }

    public void setUseStaticIp(boolean access) {
        Settings.System.putInt(resolver, "ethernet_use_static_ip", access ? 1 : 0);
    }

    /**
     * A missing setting is logged and read as DHCP (false); only the value 1 means static.
     */
    public boolean isUseStaticIp() {
        boolean flag = false;

        try {
            int type = Settings.System.getInt(resolver, "ethernet_use_static_ip");
            flag = type == 1 ? true : false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Writes straight to settings; nothing changes on the link until applyChange or reset runs.
     */
    public void setStaticIpConfig(String ethStaticIp, String ethMask, String ethGateway, String ethDns, String ethDns1) {
        Settings.System.putString(resolver, "ethernet_static_ip", ethStaticIp);
        Settings.System.putString(resolver, "ethernet_static_netmask", ethMask);
        Settings.System.putString(resolver, "ethernet_static_gateway", ethGateway);
        Settings.System.putString(resolver, "ethernet_static_dns1", ethDns);
        Settings.System.putString(resolver, "ethernet_static_dns2", ethDns1);
    }

    public void setStaticIpConfig(String ethStaticIp, String ethMask, String ethGateway) {
        // Both DNS entries get the same fixed public resolver.
        setStaticIpConfig(ethStaticIp, ethMask, ethGateway, "8.8.8.8", "8.8.8.8");
    }

    /**
     * Always returns true and always ends with enable. The disable first happens only when the
     * static settings differ from the last applied set, which then becomes the new baseline.
     * EthernetInfo.equals ignores the static-IP switch, so flipping only that switch leads to
     * enable alone.
     */
    public boolean applyChange() {
        EthernetInfo currentInfo = getInfo();
        if (!currentInfo.equals(lastInfo)) {//设置参数有变化,禁用后重新启用
            lastInfo=currentInfo;
            disable();
        }
        enable();
        return true;
    }

    @Override
    public void reset() {
        disable();
        enable();
    }

    /**
     * Because the baseline is restored first, the next applyChange sees no difference, so it only
     * enables and does not restart the interface.
     */
    public void restore(){
        lastInfo=backupInfo;
        //恢复之前的设置
        setUseStaticIp(backupInfo.isUseStaticIp());
        setStaticIpConfig(backupInfo.getStaticIp(),backupInfo.getStaticMask(),backupInfo.getStaticGateway(),backupInfo.getStaticDNS1(),backupInfo.getStaticDNS2());
    }
}
