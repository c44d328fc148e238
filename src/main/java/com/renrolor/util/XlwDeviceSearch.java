/*
 * Discovers controllers on one background thread. Before run, the caller sets m_countNeedSearch,
 * and m_tickNeedSearch for a delayed first request. DoSearch broadcasts the search request
 * whenever one is due, waits for replies in 50 ms slices and parses each with ParseReply, which
 * XlwDeviceCheck also uses. m_found maps each MAC to the IP last heard and decides which replies
 * are reported.
 */
package com.renrolor.util;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends search requests to the controllers' UDP port on the broadcast address and reports each
 * device that answers, when a search first finds it or when its IP changed, to the handler's thread.
 */
public class XlwDeviceSearch {

    /** UDP port on which controllers answer search and status requests. */
    public final static int PORT = 25001;
    /** Milliseconds between two search requests. */
    private final static int SEARCH_INTERVAL = 500;

    private static XlwDeviceSearch instance = null;
    private static ExecutorService service = Executors.newSingleThreadExecutor();
    private Future<?> future = null;
    private DatagramSocket m_socket = null;

    public String m_broadcast = "255.255.255.255";
    /** Search requests still to send, and when the next one is due (ms). */
    public int m_countNeedSearch = 0;
    public long m_tickNeedSearch = 0;

    /** Devices found by this search: mac to ip. */
    private Map<String, String> m_found = new ConcurrentHashMap<String, String>();

    private DeviceSearchListener m_listener = null;
    public void SetDeviceSearchListener(DeviceSearchListener value) {
        m_listener = value;
    }

    public interface DeviceSearchListener {
        void onSearchFound(String mac, String ip, String ver, String cap, String ext);
    }

    /** Bound to the thread that first calls getInstance, like XlwSmartResponse's. */
    private Handler m_handler = new Handler();

    private XlwDeviceSearch() {
    }

    public static XlwDeviceSearch getInstance() {
        if (instance == null) {
            instance = new XlwDeviceSearch();
        }

        return instance;
    }

    public void DoInit() {
    }

    public void DeviceClear() {
        m_found.clear();
    }

    /**
     * Starts a search on a new socket, which reports every device that answers again; it ends one
     * interval after the last request is sent, or when cancel closes its socket.
     */
    public void run() {
        m_found.clear();
        try {
            m_socket = new DatagramSocket();
            m_socket.setBroadcast(true);
            // The short timeout makes receive return often, so a due request goes out within about
            // 50 ms of its tick even when nothing answers.
            m_socket.setSoTimeout(50);
        } catch (IOException e) {
            return;
        }
        final DatagramSocket socket = m_socket;
        future = service.submit(new Runnable() {
            @Override
            public void run() {
                DoSearch(socket);
            }
        });
    }

    public void cancel() {
        if (m_socket != null) {
            m_socket.close();
        }
        if (future != null) {
            future.cancel(true);
        }
    }

    private void DoSearch(DatagramSocket socket) {
        byte[] request = "xcmd_search::event=search,\r\n".getBytes();
        byte[] recv_buff = new byte[1024];
        DatagramPacket packet = new DatagramPacket(recv_buff, recv_buff.length);
        // For example, m_countNeedSearch 3 with a past tick sends at about 0, 500 and 1000 ms and
        // keeps listening until about 1500 ms. Both fields are reread on each pass.
        while (!socket.isClosed() && (m_countNeedSearch > 0 || System.currentTimeMillis() < m_tickNeedSearch)) {
            try {
                if (m_countNeedSearch > 0 && System.currentTimeMillis() >= m_tickNeedSearch) {
                    m_countNeedSearch--;
                    m_tickNeedSearch = System.currentTimeMillis() + SEARCH_INTERVAL;
                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(m_broadcast), PORT));
                }
                packet.setLength(recv_buff.length);
                socket.receive(packet);
            } catch (IOException e) {
                // A receive timeout lands here and skips the parse. So does a failed send, which
                // also skips that slice's receive.
                continue;
            }

            // The reported IP is the reply's source address.
            final String ip = packet.getAddress().getHostAddress();
            final String[] reply = ParseReply(new String(recv_buff, 0, packet.getLength()));
            // put returns the previous IP, or null the first time. So a post happens for a new MAC
            // or a changed IP, and a repeat from the same IP is silent.
            if (reply != null && !ip.equals(m_found.put(reply[1], ip))) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_listener != null) {
                            m_listener.onSearchFound(reply[1], ip, reply[2], reply[3], reply[4]);
                        }
                    }
                });
            }
        }
        // Closing here also ends a run that was not cancelled; closing a socket that cancel
        // already closed does nothing.
        socket.close();
    }

    /**
     * Reads a controller's answer "xcmd_search::event=found,mac=..,ver=..,cap=..,ext=..,"; returns
     * {event, mac, ver, cap, ext}, or null for anything else or a MAC that is not 12 characters.
     */
    static String[] ParseReply(String reply) {
        final String[] names = {"event", "mac", "ver", "cap", "ext"};
        String[] values = new String[names.length];
        // For "xcmd_search::event=found,mac=..,ver=..,cap=..,ext=..," the second head cut drops
        // the empty field between the colons. The five pairs must then come in exactly the order
        // of names.
        XlwString.StrRet ret = XlwString.StrGetHeadAndCut(reply, ":");
        if (!ret.key.equals("xcmd_search")) {
            return null;
        }
        ret = XlwString.StrGetHeadAndCut(ret.left, ":");
        for (int i = 0; i < names.length; i++) {
            ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
            if (!ret.key.equals(names[i])) {
                return null;
            }
            values[i] = ret.value;
        }

        // Only the MAC's length is checked, not its characters, and any text after ext is ignored.
        return (values[0].equals("found") && values[1].length() == 12) ? values : null;
    }
}
