package stubs;

import com.renrolor.util.ConfigWireless;
import com.renrolor.util.XlwDeviceSearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi LED timer controller (a device, not rebuilt here), on 127.0.0.1.
 * It answers search and status requests on UDP XlwDeviceSearch.PORT, decodes SSID and key from
 * the lengths of smart-config datagrams on UDP ConfigWireless.PORT and answers "wifi_notify" to
 * the sender's UDP port 25000, and on its TCP port applies command frames to its lights and
 * answers each with its light list frame. All controllers share the two UDP ports.
 */
public class ControllerStub {

    private static final List<ControllerStub> running = new CopyOnWriteArrayList<ControllerStub>();
    private static DatagramSocket searchSocket;
    private static DatagramSocket smartSocket;

    public final String mac;
    private final int tcpPort;
    private final int[] lightIds;
    /** False: no answer to search and status requests, as if it left the LAN. */
    public volatile boolean answering = true;
    /** False: smart-config datagrams are not answered (the controller is not in smart-config mode). */
    public volatile boolean smartMode = true;
    /** What the applied command frames set, per light index: "hh:mm". */
    public final Map<Integer, String> onTime = new ConcurrentHashMap<Integer, String>();
    public final Map<Integer, String> offTime = new ConcurrentHashMap<Integer, String>();
    public final Map<Integer, Integer> lastPage = new ConcurrentHashMap<Integer, Integer>();
    /** What the last decoded smart-config frame held. */
    public volatile String ssid;
    public volatile String key;

    /** tcpPort 0: no data connection. */
    public ControllerStub(String mac, int tcpPort, int... lightIds) {
        this.mac = mac;
        this.tcpPort = tcpPort;
        this.lightIds = lightIds;
    }

    public synchronized void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (searchSocket == null) {
            searchSocket = new DatagramSocket(XlwDeviceSearch.PORT, local);
            smartSocket = new DatagramSocket(ConfigWireless.PORT, local);
            daemon(ControllerStub::serveSearch);
            daemon(ControllerStub::serveSmart);
        }
        if (tcpPort != 0) {
            ServerSocket server = new ServerSocket(tcpPort, 5, local);
            daemon(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        daemon(() -> serveData(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        running.add(this);
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serveSearch() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                searchSocket.receive(packet);
                if (!new String(buffer, 0, packet.getLength()).equals("xcmd_search::event=search,\r\n")) {
                    continue;
                }
                for (ControllerStub controller : running) {
                    if (controller.answering) {
                        byte[] reply = ("xcmd_search::event=found,mac=" + controller.mac
                                + ",ver=1.0,cap=timer,ext=led,\r\n").getBytes();
                        searchSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frame in datagram lengths, as ConfigWireless sends it; a GUIDE length starts it anew. */
    private static void serveSmart() {
        byte[] buffer = new byte[ConfigWireless.GUIDE];
        List<Integer> values = null;
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                smartSocket.receive(packet);
                if (packet.getLength() == ConfigWireless.GUIDE) {
                    values = new ArrayList<Integer>();
                    continue;
                }
                if (values == null) {
                    continue;
                }
                values.add(packet.getLength() - 1);
                if (values.size() < 3 || values.size() < 3 + values.get(0) + values.get(1)) {
                    continue;
                }
                int ssidLength = values.get(0);
                byte[] data = new byte[values.size() - 3];
                int sum = 0;
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (int) values.get(2 + i);
                    sum += values.get(2 + i);
                }
                if ((sum & 0xff) == values.get(values.size() - 1)) {
                    configure(new String(data, 0, ssidLength), new String(data, ssidLength, data.length - ssidLength), packet.getAddress());
                }
                values = null;
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void configure(String ssid, String key, InetAddress phone) throws IOException {
        for (ControllerStub controller : running) {
            if (controller.smartMode) {
                if (!ssid.equals(controller.ssid) || !key.equals(controller.key)) {
                    System.out.println("controller " + controller.mac + ": smart config ssid=" + ssid + ", key=" + key);
                }
                controller.ssid = ssid;
                controller.key = key;
                byte[] reply = ("wifi_notify::event=smartok,mac=" + controller.mac + ",ver=1.0,cap=timer,\r\n").getBytes();
                smartSocket.send(new DatagramPacket(reply, reply.length, phone, 25000));
            }
        }
    }

    /** Answers each command frame read from the phone; says it is alive after 3 s of silence. */
    private void serveData(Socket socket) {
        try (Socket peer = socket) {
            peer.setSoTimeout(3000);
            InputStream in = peer.getInputStream();
            OutputStream out = peer.getOutputStream();
            byte[] frame = new byte[1024];
            while (true) {
                int length;
                try {
                    length = in.read(frame);
                } catch (SocketTimeoutException e) {
                    out.write("xcmd_notify::event=null,\r\n".getBytes());
                    continue;
                }
                if (length < 0) {
                    return;
                }
                out.write(handle(frame, length));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Applies a command frame "0x77 0x68 0xAB light page hh mm HH MM SS click" (BCD times; click 3
     * sets the turn-on time, 2 the turn-off time) and returns the light list frame
     * "0x77 0x68 N id1..id10".
     */
    public byte[] handle(byte[] frame, int length) {
        if (length >= 11 && frame[0] == 0x77 && frame[1] == 0x68 && (frame[2] & 0xff) == 0xAB) {
            int light = frame[3] & 0xff;
            int page = frame[4] & 0xff;
            String time = String.format("%02x:%02x", frame[5], frame[6]);
            String what = "";
            if (frame[10] == 3) {
                onTime.put(light, time);
                what = " turns on at " + time;
            } else if (frame[10] == 2) {
                offTime.put(light, time);
                what = " turns off at " + time;
            }
            lastPage.put(light, page);
            System.out.println("controller " + mac + ": light " + light + what + String.format(", page 0x%02x", page));
        }
        byte[] reply = new byte[13];
        reply[0] = 0x77;
        reply[1] = 0x68;
        reply[2] = (byte) lightIds.length;
        for (int i = 0; i < lightIds.length; i++) {
            reply[3 + i] = (byte) lightIds[i];
        }

        return reply;
    }
}
