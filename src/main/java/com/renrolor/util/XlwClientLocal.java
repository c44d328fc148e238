/*
 * Talks to devices directly on the LAN through one XlwTcpClient thread per MAC, kept in m_clients
 * with its target in m_peers. Both maps change together under the m_clients lock. DoSend makes
 * sure a client runs to ip:m_port, then hands it one request at a time through the client's
 * m_requestBuffer, m_requestTick and m_requestLength fields. A task on the scheduler thread checks
 * every 100 ms for requests the client has not written in time and reports them. Data a device
 * sends back is copied and delivered to the listener on m_handler's thread.
 */
package com.renrolor.util;

import android.os.Handler;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One XlwTcpClient per MAC, connected to the device's ip:m_port on the LAN; sends a request
 * through it and hands what the device answers to the listener on the handler's thread.
 */
public class XlwClientLocal {

    /** A request that the client has not written within this many ms is dropped. */
    private final static int SEND_TIMEOUT = 3000;

    private static XlwClientLocal instance = null;
    private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    public int m_port = 5000;
    private final HashMap<String, XlwTcpClient> m_clients = new HashMap<String, XlwTcpClient>();
    /** mac to the "ip:port" its client runs to. */
    private final HashMap<String, String> m_peers = new HashMap<String, String>();

    private XlwClientLocalListener m_listener = null;
    public void SetXlwLocalClientListener(XlwClientLocalListener value) {
        m_listener = value;
    }

    public interface XlwClientLocalListener {
        void onSendError(String mac, int err);
        void onReceive(String mac, byte[] data, int length);
    }

    /** Bound to the thread that first calls getInstance, like XlwSmartResponse's. */
    private Handler m_handler = new Handler();

    private XlwClientLocal() {
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CheckTimeout();
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    public static XlwClientLocal getInstance() {
        if (instance == null) {
            instance = new XlwClientLocal();
        }

        return instance;
    }

    /** Closes every connection. */
    public void DoInit() {
        synchronized (m_clients) {
            for (XlwTcpClient client : m_clients.values()) {
                client.SetRunning(false);
            }
            m_clients.clear();
            m_peers.clear();
        }
    }

    /**
     * Starts a client for mac unless one runs to ip:m_port already; one that runs to another peer
     * is stopped first. Returns 0.
     */
    public int DoConnect(String mac, String ip) {
        String peer = ip + ":" + m_port;
        synchronized (m_clients) {
            // The whole "ip:port" string is compared, so a new IP or a changed m_port both replace
            // the client. A MAC without a client compares against null and gets one.
            if (!peer.equals(m_peers.get(mac))) {
                DoClose(mac);
                XlwTcpClient client = new XlwTcpClient();
                client.SetPeer(mac, ip, m_port);
                client.SetXlwTcpClientListener(new XlwTcpClient.XlwTcpClientListener() {
                    @Override
                    public void onReceive(final String mac, byte[] data, final int length) {
                        // The data is cloned on the client's thread before posting, so the
                        // listener later reads this copy rather than the array the client passed
                        // in.
                        final byte[] copy = data.clone();
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (m_listener != null) {
                                    m_listener.onReceive(mac, copy, length);
                                }
                            }
                        });
                    }
                });
                m_clients.put(mac, client);
                m_peers.put(mac, peer);
                client.start();
            }
        }

        return 0;
    }

    /** 1 while the TCP connection to the device is open, else 0. */
    public int IsConnected(String mac) {
        synchronized (m_clients) {
            XlwTcpClient client = m_clients.get(mac);
            return (client != null && client.SocketIsConnected()) ? 1 : 0;
        }
    }

    /** Queues data for the device's client; ERR_BUSY while its last request is still pending. */
    public int DoSend(String mac, String ip, byte[] data, int length) {
        // DoSend always connects first, so the client exists below. If the IP changed, a request
        // still pending on the old client is dropped without an error.
        DoConnect(mac, ip);
        synchronized (m_clients) {
            XlwTcpClient client = m_clients.get(mac);
            // A non-zero length means the client has not yet written the previous request, so each
            // device has at most one pending.
            if (client.m_requestLength != 0) {
                return XlwDevice.ERR_BUSY;
            }
            // Data and tick are set before the length, the field that marks the request pending.
            System.arraycopy(data, 0, client.m_requestBuffer, 0, length);
            client.m_requestTick = System.currentTimeMillis();
            client.m_requestLength = length;
        }

        return 0;
    }

    public void DoClose(String mac) {
        synchronized (m_clients) {
            XlwTcpClient client = m_clients.remove(mac);
            m_peers.remove(mac);
            if (client != null) {
                client.SetRunning(false);
            }
        }
    }

    private void CheckTimeout() {
        synchronized (m_clients) {
            for (final XlwTcpClient client : m_clients.values()) {
                // The tick is read first: the client clears the length, then the tick, once written.
                long tick = client.m_requestTick;
                // The tick != 0 test skips a request the client is finishing. For example, tick
                // 1000 and now 4001 give 3001 > 3000, so the request is dropped and reported.
                if (client.m_requestLength != 0 && tick != 0 && System.currentTimeMillis() - tick > SEND_TIMEOUT) {
                    // Clearing the length frees the client for the next DoSend and keeps this
                    // request from being reported twice.
                    client.m_requestLength = 0;
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_listener != null) {
                                m_listener.onSendError(client.m_mac, XlwDevice.ERR_TIMER_OUT);
                            }
                        }
                    });
                }
            }
        }
    }
}
