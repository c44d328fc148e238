/*
 * A thread that keeps one TCP connection open to a set host and port. Each pass of run connects if
 * needed, sends any request another thread left in m_requestBuffer, then does a 1 ms read and
 * passes any bytes to the listener with m_mac. Errors close the socket and the next pass
 * reconnects. The loop ends only when SetRunning(false) is called.
 */
package com.renrolor.util;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class XlwTcpClient extends Thread {

    private XlwTcpClientListener m_listener = null;
    public void SetXlwTcpClientListener(XlwTcpClientListener value) {
        m_listener = value;
    }

    /**
     * volatile, so a SetRunning call from another thread is seen by the loop.
     */
    private volatile Boolean m_bRunning = true;
    public void SetRunning(Boolean bValue) {
        m_bRunning = bValue;
    }

    private Socket m_socket = null;
    public String m_mac = "";
    private String m_peerHost = "192.168.2.3";
    private int m_peerPort = 5000;
    public byte[] m_requestBuffer = new byte[1024];
    /**
     * Handoff: the caller fills m_requestBuffer and then sets a nonzero length; the loop sets the
     * length and m_requestTick back to 0 only after a send succeeds.
     */
    public int m_requestLength = 0;
    public long m_requestTick = 0;
    public long m_aliveTick = 0;
    public void SetPeer(String mac, String connectHost, int connectPort) {
        m_mac = mac;
        // A new host or port closes the socket so the next pass connects to the new peer; the same
        // peer keeps the open connection. The MAC is updated either way.
        if (!m_peerHost.equals(connectHost) || m_peerPort != connectPort) {
            m_peerHost = connectHost;
            m_peerPort = connectPort;
            SocketClose();
        }
    }

    //接口监听器
    public interface XlwTcpClientListener {
        void onReceive(String mac, byte[] data, int length);
    }

    public boolean SocketIsConnected() {
        // Works on a local copy because other threads may set m_socket to null at any time.
        Socket socket = m_socket;
        if (socket == null || socket.isClosed()) {
            return  false;
        } else {
            return socket.isConnected();
        }
    }

    private boolean SocketConnect() {
        boolean bResult = false;
        // With an empty host or port 0, no attempt is made and false is returned.
        if (m_peerHost != null && !m_peerHost.equals("") && m_peerPort != 0) {
            if (m_socket != null) {
                SocketClose();
            }

            Socket socket = new Socket();
            m_socket = socket;
            try {
                // Connect waits up to 100 ms; the 1 ms read timeout keeps the loop polling instead
                // of blocking on a read.
                socket.connect(new InetSocketAddress(m_peerHost, m_peerPort), 100);
                socket.setSoTimeout(1);
                bResult = true;
            } catch (IOException e) {
                SocketClose();
            }
        }

        return(bResult);
    }

    public void SocketClose() {
        try {
            if (m_socket != null) {
                m_socket.close();
            }
            m_socket = null;
        } catch (Exception e) {
        }
    }

    private boolean SocketSend(byte[] data, int length) {
        boolean bResult = false;
        try {
            if (SocketIsConnected() || SocketConnect()) {
                m_socket.getOutputStream().write(data, 0, length);
                m_socket.getOutputStream().flush();
                bResult = true;
            }
        } catch (Exception e) {
            // After a failed send, the request is still pending and is tried again on the next
            // pass.
            SocketClose();
        }

        return(bResult);
    }

    private boolean SocketSend(String cmd) {
        byte[] content = cmd.getBytes();

        return(SocketSend(content, content.length));
    }

    /**
     * Returns the byte count, -1 at end of stream or on a read error, or 0 when the read timeout
     * fires.
     */
    private int SocketRecv(byte[] data) {
        int iResult = 0;

        try {
            Socket socket = m_socket;
            if (socket != null) {
                iResult = socket.getInputStream().read(data);
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            iResult = -1;
        }

        return(iResult);
    }

    @Override
    public void run() {
        byte[] bufferRecv = new byte[2048];

        for (; m_bRunning; ) {
            //判断tcp连接，非则创建
            if (SocketIsConnected() || SocketConnect()) {
            } else {
                // Waits 10 ms before the next connection attempt.
                SystemClock.sleep(10);//延时
                continue;//tcp创建失败
            }

            if (m_requestLength != 0) {
                if (SocketSend(m_requestBuffer, m_requestLength)) {
                    m_requestLength = 0;
                    m_requestTick = 0;
                }
            }

            //tcp接收
            int iRet = SocketRecv(bufferRecv);
            // -1 means the peer closed or the read failed; the socket is dropped and reconnected on
            // the next pass.
            if (iRet < 0) {//系统接收发生错误
                SocketClose();
            } else if (iRet != 0){
                String cmd = new String(bufferRecv, 0, iRet);
                // Only a read that exactly equals this text is held back; if it arrives joined to
                // other bytes, the whole read is passed on.
                if (!cmd.equals("xcmd_notify::event=null,\r\n")) {
                    if (m_listener != null) {
                        // bufferRecv is reused on the next pass, so the listener must copy data
                        // before returning if it keeps it.
                        m_listener.onReceive(m_mac, bufferRecv, iRet);
                    }
                }
            }
        }

        // Closes the connection once SetRunning(false) ends the loop.
        SocketClose();//强制关闭tcp
    }

}
