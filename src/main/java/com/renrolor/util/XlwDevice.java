/*
 * Wraps several singleton helpers behind one entry point for finding, configuring, connecting to
 * and sending to devices. LibraryInit, run from the constructor, gives each helper a listener and
 * starts it. Each listener callback is passed on to the single XlwDeviceListener set by the
 * application, and is dropped while none is set. Devices are identified by 12-character MAC
 * strings, and their IP and status come from XlwDeviceCheck. DoSend tries the local path first and
 * goes to the server only when the local path returns ERR_IP_NOT_EXIST.
 */
package com.renrolor.util;

import android.util.Log;

public class XlwDevice {

    /**
     * Of these codes, this class itself returns only ERR_MAC_INVALID and ERR_IP_NOT_EXIST; any
     * other value comes back from the client helpers.
     */
    public final static int ERR_BUSY                        = -1;//server 忙
    public final static int ERR_MAC_INVALID                 = -2;//mac 不是12位
    public final static int ERR_IP_NOT_EXIST                = -3;//直连需要的ip地址不存在
    public final static int ERR_MAC_NOT_EXIST               = -4;//直连需要的mac不存在
    public final static int ERR_TIMER_OUT                   = -10;//发送超时
    public final static int ERR_DEVICE_OFFLINE              = -11;//设备离线
	
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static XlwDevice m_inst = null;
    /**
     * While this is null, found devices are not registered in XlwDeviceCheck either, because the
     * found callbacks check it before calling DeviceUpdate.
     */
    private XlwDeviceListener m_listener = null;

    public interface XlwDeviceListener {
        boolean onSmartFound(String mac, String ip, String ver, String cap);
        boolean onSearchFound(String mac, String ip, String ver, String cap, String ext);
        void onStatusChange(String mac, int status);
        void onSendError(String mac, int sn, int err);
        void onReceive(String mac, byte[] data, int length);
    }

    /**
     * Public, so each direct construction runs LibraryInit again and points the shared helpers'
     * listeners at the new instance.
     */
    public XlwDevice() {
        LibraryInit();
    }

    public static XlwDevice getInstance() {
        if (m_inst == null) {
            m_inst = new XlwDevice();
        }

        return m_inst;
    }

    public void SetXlwDeviceListener(XlwDeviceListener value) {
        m_listener = value;
    }

    /**
     * Each helper is cancelled before it is initialised and given a listener, so a repeated call
     * starts from a stopped state.
     */
    public void LibraryInit() {
        Log.v("xlw", "LibraryInit");
        XlwSmartResponse.getInstance().cancel();
        XlwSmartResponse.getInstance().DoInit();

        XlwSmartResponse.getInstance().SetListener(new XlwSmartResponse.XlwSmartResponseListener() {
            @Override
            public void onSmartFound(String mac, String ip, String ver, String cap) {
                if (m_listener != null) {
                    // A device found through smart config has its old local connection closed and
                    // is registered with its new IP before the application sees it; if the
                    // application returns false, the device is removed again.
                    XlwClientLocal.getInstance().DoClose(mac);
                    XlwDeviceCheck.getInstance().DeviceUpdate(mac, ip);
                    if (!m_listener.onSmartFound(mac, ip, ver, cap)) {
                        XlwDeviceCheck.getInstance().DeviceDel(mac);
                    }
                }
            }
        });

        XlwDeviceSearch.getInstance().cancel();
        XlwDeviceSearch.getInstance().DoInit();
        XlwDeviceSearch.getInstance().SetDeviceSearchListener(new XlwDeviceSearch.DeviceSearchListener() {
            @Override
            public void onSearchFound(String mac, String ip, String ver, String cap, String ext) {
                if (m_listener != null) {
                    // Same register-then-ask order as the smart-config path, but no local
                    // connection is closed here.
                    XlwDeviceCheck.getInstance().DeviceUpdate(mac, ip);
                    if (!m_listener.onSearchFound(mac, ip, ver, cap, ext)) {
                        XlwDeviceCheck.getInstance().DeviceDel(mac);
                    }
                }
            }
        });

        XlwDeviceCheck.getInstance().cancel();
        XlwDeviceCheck.getInstance().SetDeviceCheckListener(new XlwDeviceCheck.DeviceCheckListener() {

            @Override
            public void onStatusChange(final String mac, int status) {
                // STATUS_NOT_LOCAL closes the local connection for that MAC before the application
                // is told of the change.
                if (status == XlwDeviceCheck.STATUS_NOT_LOCAL) {
                    XlwClientLocal.getInstance().DoClose(mac);
                }

                if (m_listener != null) {
                    m_listener.onStatusChange(mac, status);
                }
            }
        });
        // The interval is set before DoInit and run, so the first check cycle uses 3000 ms;
        // SetStatusCheck can change it later.
        XlwDeviceCheck.getInstance().m_checkInterval = 3000;//default 3 second
        XlwDeviceCheck.getInstance().DoInit();
        XlwDeviceCheck.getInstance().run();

        XlwClientLocal.getInstance().DoInit();
        XlwClientLocal.getInstance().SetXlwLocalClientListener(new XlwClientLocal.XlwClientLocalListener() {

            @Override
            public void onSendError(String mac, int err) {
                if (m_listener != null) {
                    // The local path has no sequence number, so the application receives 0 as sn
                    // for local send errors.
                    m_listener.onSendError(mac, 0, err);
                }
            }

            @Override
            public void onReceive(String mac, byte[] data, int length) {
                if (m_listener != null) {
                    m_listener.onReceive(mac, data, length);
                }
            }
        });

        // Unlike the local client, the app client gets its listener before DoInit and start.
        XlwClientApp.getInstance().SetAppClientListener(new XlwClientApp.XlwClientAppListener() {

            @Override
            public void onSendError(String mac, int sn, int err) {
                if (m_listener != null) {
                    m_listener.onSendError(mac, sn, err);
                }
            }
            @Override
            public void onReceive(String mac, byte[] data, int length) {
                if (m_listener != null) {
                    m_listener.onReceive(mac, data, length);
                }
            }
        });
        XlwClientApp.getInstance().DoInit();
        XlwClientApp.getInstance().start();
    }

    /**
     * Stops wireless configuration, status checks and the smart-config responder, and calls DoInit
     * on the local client; device search and the app client are not touched here.
     */
    public void LibraryRelease() {
        Log.v("xlw", "LibraryRelease");
        ConfigWireless.getInstance().cancel();
        XlwDeviceCheck.getInstance().cancel();
        XlwSmartResponse.getInstance().cancel();
        XlwClientLocal.getInstance().DoInit();
    }

    public String GetLibraryVersion() {
        return "v3.0-beta1";
    }

    public void SetServer(String value) {
        // Stored straight into the app client, so only sends made after this call can use it.
        XlwClientApp.getInstance().m_server = value;
    }

    public void SetServerTimerout(int value) {
        XlwClientApp.getInstance().m_sendTimerout = value;
    }

    /**
     * Negative intervals are clamped to 0 (for example -5 becomes 0), and the check is cancelled
     * and run again so the new value is used.
     */
    public void SetStatusCheck(int interval) {
        if (interval < 0) {
            interval = 0;
        }
        Log.v("xlw", "set status check interval " + String.valueOf(interval));
        XlwDeviceCheck.getInstance().m_checkInterval = interval;
        XlwDeviceCheck.getInstance().cancel();
        XlwDeviceCheck.getInstance().run();
    }

    public void SetLocalDataPort(int port) {
        XlwClientLocal.getInstance().m_port = port;
    }

    //搜索所有设备
    public void DeviceSearch() {
        Log.v("xlw", "start device search...");
        // The count and start time are written before the search is restarted, so the restarted
        // run starts with them.
        XlwDeviceSearch.getInstance().m_countNeedSearch = 10;
        XlwDeviceSearch.getInstance().m_tickNeedSearch = System.currentTimeMillis();
        XlwDeviceSearch.getInstance().cancel();
        XlwDeviceSearch.getInstance().run();
    }

    public void DeviceClear() {
        XlwDeviceSearch.getInstance().DeviceClear();
        XlwDeviceCheck.getInstance().DeviceClear();
    }

    public int DeviceCount() {
        return  XlwDeviceCheck.getInstance().DeviceCountGet();
    }

    public String DeviceMacGet(int index) {
        return XlwDeviceCheck.getInstance().DeviceMacGet(index);
    }

    public String DeviceIpGet(int index) {
        return XlwDeviceCheck.getInstance().DeviceIpGet(index);
    }

    public String DeviceIpGet(String mac) {
        return XlwDeviceCheck.getInstance().DeviceIpGet(mac);
    }

    public int DeviceStatusGet(String mac) {
        return XlwDeviceCheck.getInstance().DeviceStatusGet(mac);
    }

    //配置设备wifi
    public boolean SmartConfigStart(String ssid, String key, int timeOut) {
        Log.v("xlw", String.format("SmartConfigStart(), ssid=%s, timeout=%d", ssid, timeOut));

        boolean bResult = false;

        // Clamps the timeout to 30–300 s: 10000 becomes 30000, and 600000 becomes 300000.
        if (timeOut < 30 * 1000) {//at least 30 seconds
            timeOut = 30 * 1000;
        }

        if (timeOut > 300 * 1000) {//at most 300 seconds
            timeOut = 300 * 1000;
        }

        XlwSmartResponse.getInstance().cancel();
        ConfigWireless.getInstance().cancel();
        // Configuration starts only if the responder could open its UDP socket; otherwise no
        // static field is changed and false is returned.
        if (XlwSmartResponse.getInstance().run()) {
            // Uses the platform default charset; a null ssid throws here.
            ConfigWireless.ssid = ssid.getBytes();
            ConfigWireless.key = key;
            ConfigWireless.progress = 0;
            // The deadline ends 3 s before the requested timeout: with 30000 ms it is now + 27000
            // ms.
            ConfigWireless.timeOut = System.currentTimeMillis() + timeOut - 3 * 1000;
            ConfigWireless.getInstance().run();
            bResult = true;
        }

        return bResult;
    }

    public void SmartConfigStop() {
        XlwSmartResponse.getInstance().cancel();
        ConfigWireless.getInstance().stop();
    }

    public int SmartConfigProgressGet() {
        // Reads the static field that SmartConfigStart resets to 0 and ConfigWireless updates.
        return ConfigWireless.progress;
    }

    public int DeviceConnect(String mac) {
        Log.v("xlw", String.format("DeviceConnect(), mac=%s", mac));
        int iResult = 0;
        String ip;

        // Only the length is checked; any 12-character string is accepted as a MAC.
        if (mac == null || mac.length() != 12) {
            iResult = ERR_MAC_INVALID;//还没有socket发送mac地址不正确
        } else {
            ip = XlwDeviceCheck.getInstance().DeviceIpGet(mac);
            // An empty string from DeviceIpGet means the MAC is not known, so no connection is
            // tried.
            if (ip.equals("")) {
                iResult = ERR_IP_NOT_EXIST;//还没有socket，发现设备不存在
            } else {
                iResult = XlwClientLocal.getInstance().DoConnect(mac, ip);
            }
        }

        return iResult;
    }

    public int DeviceIsConnected(String mac) {
        int result = 0;
        Log.v("xlw", String.format("DeviceIsConnected(), mac=%s", mac));

        if (mac == null || mac.length() != 12) {
            result = ERR_MAC_INVALID;//还没有socket发送mac地址不正确
        } else {
            // The result of IsConnected is returned unchanged.
            result = XlwClientLocal.getInstance().IsConnected(mac);
        }

        return result;
    }

    //走局域网，异步返回
    public int DoSendLocal(String mac, byte[] data, int length) {
        int iResult = 0;

        if (mac == null || mac.length() != 12) {
            iResult = ERR_MAC_INVALID;//还没有socket发送mac地址不正确
        } else {
            String ip = DeviceIpGet(mac);
            // The IP and status are read in two separate lookups.
            int status = DeviceStatusGet(mac);
            // A local send also requires STATUS_LOCAL; any other status is reported as
            // ERR_IP_NOT_EXIST, which makes DoSend fall back to the server.
            if (ip.equals("") || status != XlwDeviceCheck.STATUS_LOCAL) {
                iResult = ERR_IP_NOT_EXIST;
            } else {
                Log.v("xlw", String.format("DoSendLocal(), mac=%s, length=%d", mac, length));
                iResult = XlwClientLocal.getInstance().DoSend(mac, ip, data, length);
            }
        }

        return iResult;
    }

    //走外网，异步返回
    public int DoSendServer(String mac, byte[] data, int length) {
        int iResult = 0;

        if (mac == null || mac.length() != 12) {
            iResult = ERR_MAC_INVALID;//还没有socket发送mac地址不正确
        } else {
            Log.v("xlw", String.format("DoSendServer(), mac=%s, length=%d", mac, length));
            // No IP or status check is made here; the app client is handed the data directly.
            iResult = XlwClientApp.getInstance().DoSend(mac, data, length);
        }

        return iResult;
    }

    //先走局域网，再走互联网
    public int DoSend(String mac, byte[] data, int length) {
        int iResult = 0;

        Log.v("xlw", String.format("DoSend(), mac=%s, length=%d", mac, length));

        // Only ERR_IP_NOT_EXIST leads to the server. ERR_MAC_INVALID and every other local result,
        // success included, are returned without trying the server.
        iResult = DoSendLocal(mac, data, length);
        if (iResult == ERR_IP_NOT_EXIST) {
            iResult = DoSendServer(mac, data, length);
        }

        return iResult;
    }

}
