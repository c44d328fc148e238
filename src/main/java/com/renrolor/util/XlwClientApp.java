/*
 * DoSend, called from any thread, turns a request into a line and queues it in m_requests under
 * its lock. run polls that list and connects only when something is unsent and m_server is set. It
 * writes each unsent line once and reads answers line by line. DoReceive matches an answer to its
 * waiting request by sn and removes it, and CheckTimeout removes requests past their deadline. As
 * a result the listener hears at most one outcome per request, on m_handler's thread. A lost
 * connection is closed and retried on a later pass.
 */
package com.renrolor.util;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Thread holding one TCP connection to the server m_server, which relays requests to devices that
 * are not on the LAN. Lines out: "app_send::sn=N,mac=M,data=HEX,"; back: "app_recv::sn=N,mac=M,data=HEX,"
 * or "app_recv::sn=N,mac=M,event=offline,"; each ends with "\r\n".
 */
public class XlwClientApp extends Thread {

    /** The server's TCP port. */
    public final static int PORT = 25005;

    private static XlwClientApp instance = null;
    public String m_server = "";
    /** A request that is not answered within this many ms is reported as ERR_TIMER_OUT. */
    public int m_sendTimerout = 5000;
    /**
     * The counter is incremented under the m_requests lock, so concurrent DoSend calls get
     * distinct numbers. The first number is 1.
     */
    private int m_sn = 0;

    private static class Request {
        int sn;
        String mac;
        String line;
        long deadline;
        boolean sent;
    }
    /** Requests waiting for their answer. */
    private final ArrayList<Request> m_requests = new ArrayList<Request>();

    private XlwClientAppListener m_listener = null;
    public void SetAppClientListener(XlwClientAppListener value) {
        m_listener = value;
    }

    public interface XlwClientAppListener {
        void onSendError(String mac, int sn, int err);
        void onReceive(String mac, byte[] data, int length);
    }

    /** Bound to the thread that first calls getInstance, like XlwSmartResponse's. */
    private Handler m_handler = new Handler();

    private XlwClientApp() {
    }

    public static XlwClientApp getInstance() {
        if (instance == null) {
            instance = new XlwClientApp();
        }

        return instance;
    }

    /** Forgets the requests still waiting. */
    public void DoInit() {
        synchronized (m_requests) {
            m_requests.clear();
        }
    }

    /** Queues the request for the server; returns its sequence number. */
    public int DoSend(String mac, byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte becomes two lowercase hex digits, and only the first length bytes are
            // used: 0x0A, 0xFF give "0aff".
            hex.append(String.format("%02x", data[i] & 0xff));
        }
        Request request = new Request();
        synchronized (m_requests) {
            request.sn = ++m_sn;
            request.mac = mac;
            request.line = String.format("app_send::sn=%d,mac=%s,data=%s,\r\n", request.sn, mac, hex);
            // The deadline counts from queuing, so time spent connecting uses up the request's
            // allowance.
            request.deadline = System.currentTimeMillis() + m_sendTimerout;
            m_requests.add(request);
        }

        return request.sn;
    }

    @Override
    public void run() {
        Socket socket = null;
        byte[] buffer = new byte[2048];
        StringBuilder received = new StringBuilder();
        for (;;) {
            try {
                // The unsent requests are copied out under the lock, so socket writes happen
                // outside it and DoSend never waits on the network.
                ArrayList<Request> unsent = new ArrayList<Request>();
                synchronized (m_requests) {
                    for (Request request : m_requests) {
                        if (!request.sent) {
                            unsent.add(request);
                        }
                    }
                }
                if (socket == null) {
                    Thread.sleep(10);
                    if (!unsent.isEmpty() && !m_server.equals("")) {
                        socket = new Socket();
                        // A failed connect (1 s limit) goes to the IOException catch, which closes
                        // and clears socket so a later pass retries.
                        socket.connect(new InetSocketAddress(m_server, PORT), 1000);
                        // The 10 ms read timeout keeps the loop turning. A quiet read throws
                        // SocketTimeoutException, which is ignored, so new lines are written and
                        // deadlines checked about every 10 ms.
                        socket.setSoTimeout(10);
                    }
                }
                if (socket != null) {
                    for (Request request : unsent) {
                        socket.getOutputStream().write(request.line.getBytes());
                        request.sent = true;
                    }
                    int length = socket.getInputStream().read(buffer);
                    if (length < 0) {
                        throw new IOException("closed by the server");
                    }
                    received.append(new String(buffer, 0, length));
                    // Answers may arrive split or merged across reads, so text accumulates and
                    // only complete lines are cut off. For example, "..,\r\napp_r" handles one
                    // line and keeps "app_r".
                    for (int end; (end = received.indexOf("\r\n")) >= 0; received.delete(0, end + 2)) {
                        DoReceive(received.substring(0, end));
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (Exception e2) {
                }
                socket = null;
                // The partial line is dropped with the connection. Requests already marked sent
                // are not written again and wait for their deadline.
                received.setLength(0);
            } catch (InterruptedException e) {
                return;
            }
            CheckTimeout();
        }
    }

    /** Hands an answer to the listener once, and only while its request is waiting. */
    private void DoReceive(String line) {
        // For "app_recv::sn=3,mac=..,data=0aff," the first cut takes the head and the second drops
        // the empty field between the colons. Pairs are then read until a cut finds no comma.
        XlwString.StrRet ret = XlwString.StrGetHeadAndCut(line, ":");
        if (!ret.key.equals("app_recv")) {
            return;
        }
        ret = XlwString.StrGetHeadAndCut(ret.left, ":");
        HashMap<String, String> pairs = new HashMap<String, String>();
        for (ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ","); !ret.key.equals("");
             ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",")) {
            pairs.put(ret.key, ret.value);
        }

        final int sn;
        final byte[] data;
        try {
            // A missing or non-numeric sn, or bad hex, throws NumberFormatException and the line
            // is ignored.
            sn = Integer.parseInt(pairs.get("sn"));
            String hex = pairs.containsKey("data") ? pairs.get("data") : "";
            // An odd trailing hex digit is dropped: "0af" gives the single byte 0x0a.
            data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return;
        }
        // Removing the request is what makes each answer count once. A repeated sn, or one already
        // timed out, finds nothing.
        final Request request = Take(sn);
        if (request == null) {
            return;
        }
        if ("offline".equals(pairs.get("event"))) {
            PostError(request, XlwDevice.ERR_DEVICE_OFFLINE);
        } else {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_listener != null) {
                        m_listener.onReceive(request.mac, data, data.length);
                    }
                }
            });
        }
    }

    private Request Take(int sn) {
        synchronized (m_requests) {
            for (Iterator<Request> it = m_requests.iterator(); it.hasNext(); ) {
                Request request = it.next();
                if (request.sn == sn) {
                    it.remove();
                    return request;
                }
            }
        }

        return null;
    }

    private void CheckTimeout() {
        synchronized (m_requests) {
            for (Iterator<Request> it = m_requests.iterator(); it.hasNext(); ) {
                Request request = it.next();
                // Expired requests are removed here, so a late answer for one of them is dropped
                // by Take.
                if (System.currentTimeMillis() > request.deadline) {
                    it.remove();
                    PostError(request, XlwDevice.ERR_TIMER_OUT);
                }
            }
        }
    }

    private void PostError(final Request request, final int err) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) {
                    m_listener.onSendError(request.mac, request.sn, err);
                }
            }
        });
    }
}
