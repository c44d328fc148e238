/*
 * Keeps the known devices and probes them over UDP. The list methods work under the m_devices lock
 * from any thread, and run opens a socket and hands DoCheck to one background thread. Each round
 * sends the search request to every distinct stored IP on XlwDeviceSearch.PORT and collects the
 * MACs of valid replies for m_checkInterval ms. It then sets each asked device to STATUS_LOCAL or
 * STATUS_NOT_LOCAL and posts only changes to the listener on m_handler's thread. cancel closes the
 * socket, which ends the loop.
 */
package com.renrolor.util;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The list of known devices (mac, ip, status). Every m_checkInterval ms it asks each device at its
 * IP whether it is there: 11 answers on the LAN, 10 does not; a change goes to the listener.
 */
public class XlwDeviceCheck {

    final static int STATUS_LOCAL = 11;
    final static int STATUS_NOT_LOCAL = 10;

    private static XlwDeviceCheck instance = null;
    private static ExecutorService service = Executors.newSingleThreadExecutor();
    private Future<?> future = null;
    /**
     * This is the socket of the latest run, kept for cancel; DoCheck gets its own reference.
     */
    private DatagramSocket m_socket = null;

    /** Milliseconds between two checks; 0 turns the check off. */
    public int m_checkInterval = 0;

    private static class Device {
        String mac;
        String ip;
        /**
         * DeviceUpdate sets STATUS_LOCAL, so a device counts as local until a round finds it
         * silent.
         */
        int status;
    }
    private final ArrayList<Device> m_devices = new ArrayList<Device>();

    private DeviceCheckListener m_listener = null;
    public void SetDeviceCheckListener(DeviceCheckListener value) {
        m_listener = value;
    }

    public interface DeviceCheckListener {
        void onStatusChange(String mac, int status);
    }

    /** Bound to the thread that first calls getInstance, like XlwSmartResponse's. */
    private Handler m_handler = new Handler();

    private XlwDeviceCheck() {
    }

    public static XlwDeviceCheck getInstance() {
        if (instance == null) {
            instance = new XlwDeviceCheck();
        }

        return instance;
    }

    public void DoInit() {
    }

    /**
     * Find is a linear scan by exact MAC; callers hold the m_devices lock.
     */
    private Device Find(String mac) {
        for (Device device : m_devices) {
            if (device.mac.equals(mac)) {
                return device;
            }
        }

        return null;
    }

    /** The device was heard on the LAN at ip: added if new, and its status is 11. */
    public void DeviceUpdate(String mac, String ip) {
        synchronized (m_devices) {
            Device device = Find(mac);
            if (device == null) {
                device = new Device();
                device.mac = mac;
                m_devices.add(device);
            }
            // A new ip replaces the old one, so the next round probes the new address.
            device.ip = ip;
            device.status = STATUS_LOCAL;
        }
    }

    public void DeviceDel(String mac) {
        synchronized (m_devices) {
            // An unknown MAC gives null, and remove(null) matches nothing because the list holds
            // no nulls, so nothing happens.
            m_devices.remove(Find(mac));
        }
    }

    public void DeviceClear() {
        synchronized (m_devices) {
            m_devices.clear();
        }
    }

    public int DeviceCountGet() {
        synchronized (m_devices) {
            return m_devices.size();
        }
    }

    public String DeviceMacGet(int index) {
        synchronized (m_devices) {
            // Indexes follow the current list order and throw when out of range. A DeviceDel on
            // another thread can shift them between calls.
            return m_devices.get(index).mac;
        }
    }

    public String DeviceIpGet(int index) {
        synchronized (m_devices) {
            return m_devices.get(index).ip;
        }
    }

    /** "" for a device that is not in the list. */
    public String DeviceIpGet(String mac) {
        synchronized (m_devices) {
            Device device = Find(mac);
            return (device == null) ? "" : device.ip;
        }
    }

    /** 0 for a device that is not in the list. */
    public int DeviceStatusGet(String mac) {
        synchronized (m_devices) {
            Device device = Find(mac);
            // 0 is neither status constant, so an unknown device can be told apart from one
            // checked as not local.
            return (device == null) ? 0 : device.status;
        }
    }

    /** Starts checking on a new socket, unless the interval is 0; cancel stops it. */
    public void run() {
        if (m_checkInterval <= 0) {
            return;
        }
        try {
            m_socket = new DatagramSocket();
            // The 50 ms receive timeout lets the listening loop check its deadline and a closed
            // socket between replies.
            m_socket.setSoTimeout(50);
        } catch (IOException e) {
            return;
        }
        final DatagramSocket socket = m_socket;
        future = service.submit(new Runnable() {
            @Override
            public void run() {
                DoCheck(socket);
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

    /**
     * Each round asks the devices listed at its start and listens for one interval; only those
     * devices are judged by who answered.
     */
    private void DoCheck(DatagramSocket socket) {
        byte[] request = "xcmd_search::event=search,\r\n".getBytes();
        byte[] recv_buff = new byte[1024];
        DatagramPacket packet = new DatagramPacket(recv_buff, recv_buff.length);
        HashSet<String> asked = new HashSet<String>();
        HashSet<String> heard = new HashSet<String>();
        while (!socket.isClosed()) {
            asked.clear();
            heard.clear();
            // ips is a set, so devices sharing an IP get a single request.
            HashSet<String> ips = new HashSet<String>();
            synchronized (m_devices) {
                for (Device device : m_devices) {
                    asked.add(device.mac);
                    ips.add(device.ip);
                }
            }
            try {
                for (String ip : ips) {
                    // The try wraps the whole loop, so a failed send skips the remaining IPs this
                    // round. Their devices are still judged by what answers.
                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ip), XlwDeviceSearch.PORT));
                }
            } catch (IOException e) {
            }

            long end = System.currentTimeMillis() + m_checkInterval;
            while (!socket.isClosed() && System.currentTimeMillis() < end) {
                try {
                    packet.setLength(recv_buff.length);
                    // Timeouts and a socket closed by cancel both throw IOException, and the loop
                    // condition decides what follows.
                    socket.receive(packet);
                    String[] reply = XlwDeviceSearch.ParseReply(new String(recv_buff, 0, packet.getLength()));
                    if (reply != null) {
                        // reply[1] is the MAC; the sender's address is not compared with the
                        // stored ip.
                        heard.add(reply[1]);
                    }
                } catch (IOException e) {
                }
            }
            if (socket.isClosed()) {
                // After a cancel, statuses stay as they were rather than being judged on a partial
                // listen.
                break;
            }

            synchronized (m_devices) {
                for (Device device : m_devices) {
                    final String mac = device.mac;
                    final int status = heard.contains(mac) ? STATUS_LOCAL : STATUS_NOT_LOCAL;
                    // For example, a device at 11 that did not answer becomes 10 with one post. It
                    // then stays silent at 10 until it answers again.
                    if (asked.contains(mac) && device.status != status) {
                        device.status = status;
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (m_listener != null) {
                                    m_listener.onStatusChange(mac, status);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
