/*
 * Stand-in for a Wi-Fi lamp: a TCP server on loopback, on a free port, that records every frame
 * it receives and answers a state request (0x81) with a 0x81 state frame (its on/off state and
 * colour).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiBulbStub {
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean on = true;
    public volatile int color = 0xFFFFFF;
    private final ServerSocket server;

    public WifiBulbStub() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) serve(server.accept());
            } catch (IOException closed) {
                // stopped
            }
        }, "wifi-bulb-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** The lamp's address as the app stores it in Bulb.wifiAddress. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[512];
            try (Socket s = client) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    frames.add(Arrays.copyOf(buffer, n));
                    if (buffer[0] == (byte) 0x81) out.write(stateFrame(on, color));
                }
            } catch (IOException closed) {
                // client gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** 0x81, type, 0x23 on / 0x24 off, mode, 0x21, speed, r, g, b, warm white, version, 0, 0, sum. */
    public static byte[] stateFrame(boolean on, int color) {
        byte[] frame = {(byte) 0x81, 0x04, (byte) (on ? 0x23 : 0x24), 0x61, 0x21, 0x10,
                (byte) (color >> 16), (byte) (color >> 8), (byte) color, 0, 0x01, 0, 0, 0};
        frame[13] = sum(frame, 13);
        return frame;
    }

    static byte sum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += frame[i] & 0xFF;
        return (byte) sum;
    }
}
