/*
 * Listens on UDP port 25000 for devices reporting that smart-config Wi-Fi setup worked. run opens
 * the socket and schedules DoReceive on a shared single background thread. That loop runs until
 * cancel clears m_runFlag and closes the socket. DoSmartResponse checks each datagram against one
 * fixed layout; a match is packed into a Bundle and posted to m_handler, so the listener runs on
 * the Handler's thread, not the receive thread.
 */
package com.renrolor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class XlwSmartResponse {

    //wifi配置成功（收到设备回应）
    private final static int MSG_SMART_FOUND = 0x6234;

    private static XlwSmartResponse instance = null;
    /**
     * One thread serves every instance, so only one scheduled task runs at a time and a new one
     * waits until the running one returns.
     */
    private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future = null;
    public boolean m_runFlag = false;

    private XlwSmartResponseListener m_listener = null;
    public void SetListener(XlwSmartResponseListener value) {
        m_listener = value;
    }

    //wifi配置成功监听器
    public interface XlwSmartResponseListener {
        void onSmartFound(String mac, String ip, String ver, String cap);
    }

    private DatagramSocket m_socket = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * first getInstance call must come from a thread that has a Looper.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SMART_FOUND :
                    String ip = msg.getData().getString("ip");
                    String mac = msg.getData().getString("mac");
                    String ver = msg.getData().getString("ver");
                    String cap = msg.getData().getString("cap");
                    if (m_listener != null) {
                        m_listener.onSmartFound(mac, ip, ver, cap);
                    }
                    break;
            }
        }};

    private XlwSmartResponse() {
    }

    public static XlwSmartResponse getInstance() {
        if (instance == null){
            instance = new XlwSmartResponse();
        }

        return instance;
    }

    public void DoInit() {
    }

    public boolean run() {
        boolean result = false;
        SocketUdpClose();
        // If the port cannot be bound, for example because it is already in use, false is returned
        // and no loop is started.
        if (SocketUdpInit() && m_socket != null) {
            m_runFlag = true;
            future = service.schedule(new Runnable() {
                @Override
                public void run() {
                    try{
                        DoReceive();
                    }catch(Exception e) {
                    }
                }
            }, 1, TimeUnit.MILLISECONDS);

            // This is true here, because m_runFlag was set just above.
            result = m_runFlag;
        }

        return result;
    }

    public void cancel() {
        m_runFlag = false;
        if (future != null) {
            // Interrupting does not end a blocking DatagramSocket.receive; closing the socket
            // below is what makes receive throw, after which the loop sees m_runFlag false and
            // exits.
            future.cancel(true);
        }
        SocketUdpClose();
    }

    private boolean SocketUdpInit() {
        boolean iResult = false;
        try {
            m_socket = new DatagramSocket(25000);
            iResult = true;
        } catch (Exception e) {
        }

        return(iResult);
    }

    private void SocketUdpClose() {
        try {
            if (m_socket != null) {
                m_socket.close();
            }
            m_socket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the datagram length and appends the sender address to host; returns 0 when socket is
     * null or receive throws IOException.
     */
    public int SocketUdpRecv(DatagramSocket socket, byte[] data, StringBuffer host) {
        int iResult = 0;

        if (socket != null) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                host.append(packet.getAddress().getHostAddress());
                iResult = packet.getLength();
            } catch (IOException e) {
            }
        }

        return iResult;
    }

    private void DoReceive() throws Exception {
        byte[] recv_buff = new byte[1024];
        DatagramPacket packet = new DatagramPacket(recv_buff, recv_buff.length);
        while (m_runFlag && m_socket != null) {
            int recv_len = 0;
            try {
                //receive() shrinks the packet length to the last datagram
                packet.setLength(recv_buff.length);
                m_socket.receive(packet);
                recv_len = packet.getLength();
            } catch (IOException e) {
            }

            // Failed receives leave recv_len at 0, and empty datagrams also give 0; both are
            // skipped.
            if (recv_len > 0) {
                // Decodes only the received bytes with the default charset; a datagram longer than
                // 1024 bytes arrives cut off.
                DoSmartResponse(packet.getAddress().getHostAddress(), new String(recv_buff, 0, recv_len));
            }
        }
        // The flag is cleared and the socket closed however the loop ends.
        m_runFlag = false;
        SocketUdpClose();
    }

    /**
     * The response is read in order through XlwString: its first ':' head must be wifi_notify, a
     * second head is skipped, and then four '='/',' pairs must have keys event, mac, ver and cap
     * in that order, with event equal to smartok. Any mismatch drops the datagram with no message.
     */
    void DoSmartResponse(String ip, String response) {
        XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
        if (ret.key.equals("wifi_notify")) {
            ret = XlwString.StrGetHeadAndCut(ret.left, ":");
            ret = XlwString.StrGetKeyValueAndCut(ret.left, "=",",");
            if (ret.key.equals("event") && ret.value.equals("smartok")) {
                ret = XlwString.StrGetKeyValueAndCut(ret.left, "=",",");
                if (ret.key.equals("mac")) {
                    String mac = ret.value;
                    ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
                    if (ret.key.equals("ver")) {
                        String ver = ret.value;
                        ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
                        if (ret.key.equals("cap")) {
                            String cap = ret.value;

                            Message msg = new Message();
                            msg.what = MSG_SMART_FOUND;
                            Bundle bundle = new Bundle();
                            bundle.putString("ip", ip);
                            bundle.putString("mac", mac);
                            bundle.putString("ver", ver);
                            bundle.putString("cap", cap);
                            msg.setData(bundle);
                            // Hands the fields to the Handler's thread, where handleMessage calls
                            // the listener.
                            m_handler.sendMessage(msg); //向Handler发送消息,更新UI
                        }
                    }
                }
            }
        }
    }
}
