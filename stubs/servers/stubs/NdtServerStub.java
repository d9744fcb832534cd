/*
 * Stand-in for an NDT server: the legacy NDT protocol on control port 3001, on loopback. It runs
 * the C2S test (it measures what the client sends) and the S2C test (it sends for ten seconds and
 * measures what it sent) for real; no figure is fixed.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NdtServerStub {

    public static final int PORT = 3001;

    static final int SRV_QUEUE = 1;
    static final int MSG_LOGIN = 2;
    static final int TEST_PREPARE = 3;
    static final int TEST_START = 4;
    static final int TEST_MSG = 5;
    static final int TEST_FINALIZE = 6;
    static final int MSG_LOGOUT = 9;
    static final int TEST_C2S = 2;
    static final int TEST_S2C = 4;

    static final long TEST_TIME = 10000;
    static final int TIMEOUT = 20000;

    public static void start(String host) throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ndt-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static void serve(Socket client) {
        try (client) {
            client.setSoTimeout(TIMEOUT);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int tests = read(in, MSG_LOGIN)[0];
            out.write("123456 654321".getBytes(StandardCharsets.US_ASCII));
            send(out, SRV_QUEUE, "0");
            send(out, MSG_LOGIN, "v3.7.0-stub");
            boolean c2s = (tests & TEST_C2S) != 0;
            boolean s2c = (tests & TEST_S2C) != 0;
            // Only C2S and S2C are ever run here. Other test bits that a real NDT server acts on,
            // such as the middlebox, firewall or META tests, are left out of the announced list.
            send(out, MSG_LOGIN, ((c2s ? TEST_C2S + " " : "") + (s2c ? TEST_S2C : "")).trim());
            if (c2s) {
                c2s(client, out);
            }
            if (s2c) {
                s2c(client, in, out);
            }
            // Logout follows the last test directly, whereas a real NDT server sends its
            // MSG_RESULTS messages first.
            send(out, MSG_LOGOUT, "");
        } catch (IOException e) {
            System.err.println("ndt-stub: " + e);
        }
    }

    /** Receives until the client closes, then reports the throughput in kbit/s. */
    static void c2s(Socket client, OutputStream out) throws IOException {
        long received = 0;
        long start;
        try (ServerSocket listener = listen(client, out); Socket data = listener.accept()) {
            data.setSoTimeout(TIMEOUT);
            send(out, TEST_START, "");
            start = System.currentTimeMillis();
            byte[] buffer = new byte[65536];
            for (int n = data.getInputStream().read(buffer); n >= 0; n = data.getInputStream().read(buffer)) {
                received += n;
            }
        }
        send(out, TEST_MSG, kbps(received, start));
        send(out, TEST_FINALIZE, "");
    }

    /** Sends for ten seconds and closes, reports its figure and reads the client's. */
    static void s2c(Socket client, DataInputStream in, OutputStream out) throws IOException {
        long sent = 0;
        long start;
        try (ServerSocket listener = listen(client, out); Socket data = listener.accept()) {
            send(out, TEST_START, "");
            start = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() - start < TEST_TIME) {
                data.getOutputStream().write(buffer);
                sent += buffer.length;
            }
        }
        send(out, TEST_MSG, kbps(sent, start));
        System.out.println("ndt-stub: client measured " + new String(read(in, TEST_MSG),
                StandardCharsets.US_ASCII) + " kbit/s");
        send(out, TEST_FINALIZE, "");
    }

    /** Opens the data port and announces it with TEST_PREPARE. */
    private static ServerSocket listen(Socket client, OutputStream out) throws IOException {
        ServerSocket listener = new ServerSocket(0, 1, client.getLocalAddress());
        listener.setSoTimeout(TIMEOUT);
        send(out, TEST_PREPARE, Integer.toString(listener.getLocalPort()));
        return listener;
    }

    private static String kbps(long bytes, long start) {
        return Long.toString(bytes * 8 / Math.max(1, System.currentTimeMillis() - start));
    }

    static void send(OutputStream out, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) type, (byte) (bytes.length >> 8), (byte) bytes.length});
        out.write(bytes);
        out.flush();
    }

    static byte[] read(DataInputStream in, int expected) throws IOException {
        int type = in.readUnsignedByte();
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        if (type != expected) {
            throw new IOException("expected message " + expected + ", got " + type);
        }
        return body;
    }
}
