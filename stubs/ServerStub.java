package stubs;

import com.renrolor.util.XlwClientApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the relay server (a server that commands other machines, not rebuilt here), on
 * 127.0.0.1:XlwClientApp.PORT. Each request line "app_send::sn=N,mac=M,data=HEX," goes to the
 * controller stand-in with that MAC, as over the controller's own link to the server; its answer
 * comes back as "app_recv::sn=N,mac=M,data=HEX,", or "app_recv::sn=N,mac=M,event=offline," for a
 * MAC it does not know.
 */
public class ServerStub {

    private static final Pattern REQUEST = Pattern.compile("app_send::sn=(\\d+),mac=(\\w+),data=(\\p{XDigit}*),");

    private final Map<String, ControllerStub> controllers = new ConcurrentHashMap<String, ControllerStub>();
    /** False: requests are read and never answered. */
    public volatile boolean answering = true;

    public ServerStub(ControllerStub... list) {
        for (ControllerStub controller : list) {
            controllers.put(controller.mac, controller);
        }
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(XlwClientApp.PORT, 5, InetAddress.getByName("127.0.0.1"));
        ControllerStub.daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    ControllerStub.daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket peer = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
            for (String line; (line = in.readLine()) != null; ) {
                Matcher request = REQUEST.matcher(line);
                if (!answering || !request.matches()) {
                    continue;
                }
                ControllerStub controller = controllers.get(request.group(2));
                String reply = "app_recv::sn=" + request.group(1) + ",mac=" + request.group(2);
                if (controller == null) {
                    reply += ",event=offline,\r\n";
                } else {
                    byte[] frame = HexFormat.of().parseHex(request.group(3));
                    reply += ",data=" + HexFormat.of().formatHex(controller.handle(frame, frame.length)) + ",\r\n";
                }
                peer.getOutputStream().write(reply.getBytes());
            }
        } catch (IOException e) {
        }
    }
}
