/*
 * Runs one NDT session on a background thread. run opens the control socket and logs in for
 * upload, download and status, then checks the kickoff string. It runs each test the server lists,
 * in the server's order, and reads to the logout. upload and download each connect a data socket
 * to a port the server names, stream for about ten seconds and then trade figures over the control
 * socket through send and read, which share the in and out streams set up in run. Live speeds go
 * to the text views on the UI thread through show, and final speeds go into result in Mbps.
 */
package com.quavinix.speedtestlibrary.tests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;
import com.quavinix.speedtestlibrary.TestService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Upload (C2S) and download (S2C) test against an NDT server, as a client of the legacy NDT
 * protocol on the server's port 3001. Every control message is a type byte, a two byte
 * big-endian length and the body. The status goes out as TestService.INTENT_UPDATE_STATUS
 * broadcasts; a quit (interrupt or Constants.wantsToQuit()) stops it without STATUS_COMPLETE.
 */
public class NdtTest implements Runnable {

    private static final String mTAG = "NdtTest";
    public static final int PORT = 3001;

    static final int SRV_QUEUE = 1;
    static final int MSG_LOGIN = 2;
    static final int TEST_PREPARE = 3;
    static final int TEST_START = 4;
    static final int TEST_MSG = 5;
    static final int TEST_FINALIZE = 6;
    static final int MSG_RESULTS = 8;
    static final int MSG_LOGOUT = 9;

    /**
     * Test bits; OR-ed together they make the one-byte login body, 2 | 4 | 16 = 22.
     */
    static final int TEST_C2S = 2;
    static final int TEST_S2C = 4;
    static final int TEST_STATUS = 16;

    /**
     * The server sends this fixed string right after the login; it is read as raw bytes, not as a
     * framed message.
     */
    private static final String KICKOFF = "123456 654321";
    private static final long TEST_TIME = 10000;
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout of the control
     * socket.
     */
    private static final int TIMEOUT = 15000;

    String hostName;
    Activity mActivity;
    Context mContext;
    Constants constants;
    TextView speedText;
    TextView bytesText;
    TextView decText;
    Result result;

    private Socket control;
    private DataInputStream in;
    private OutputStream out;

    public NdtTest(String host, Activity activity, Context context, Constants constants,
                   TextView speed, TextView bytes, TextView dec, Result result) {
        hostName = host;
        mActivity = activity;
        mContext = context;
        this.constants = constants;
        speedText = speed;
        bytesText = bytes;
        decText = dec;
        this.result = result;
    }

    @Override
    public void run() {
        control = new Socket();
        try {
            control.connect(new InetSocketAddress(hostName, PORT), TIMEOUT);
            // From here on, any control read that gets no data for 15 s throws
            // SocketTimeoutException, which run reports as STATUS_ERROR.
            control.setSoTimeout(TIMEOUT);
            result.setServerIP(control.getInetAddress().getHostAddress());
            result.setClientIP(control.getLocalAddress().getHostAddress());
            in = new DataInputStream(control.getInputStream());
            out = control.getOutputStream();

            send(MSG_LOGIN, new byte[]{(byte) (TEST_C2S | TEST_S2C | TEST_STATUS)});
            byte[] kickoff = new byte[KICKOFF.length()];
            in.readFully(kickoff);
            if (!KICKOFF.equals(new String(kickoff, "US-ASCII"))) {
                throw new IOException("Not an NDT server");
            }
            // One queue message is read and its body ignored before the version arrives.
            read(SRV_QUEUE, -1);
            Log.i(mTAG, "Server version " + read(MSG_LOGIN, -1));
            // The second login body lists test ids separated by spaces, e.g. "2 4 16" runs upload,
            // then download, and passes over 16; an id that is not a number makes parseInt throw,
            // which ends the session as an error.
            for (String test : read(MSG_LOGIN, -1).trim().split(" ")) {
                if (Integer.parseInt(test) == TEST_C2S) {
                    upload();
                } else if (Integer.parseInt(test) == TEST_S2C) {
                    download();
                }
            }
            // Result messages are skipped until the logout comes.
            read(MSG_LOGOUT, MSG_RESULTS);
            broadcast(TestService.STATUS_COMPLETE);
        } catch (Exception e) {
            // Any exception raised while quitting counts as a quit, whatever its kind, so no
            // status is broadcast.
            if (quitting()) {
                Log.i(mTAG, "Test quit");
            } else {
                Log.e(mTAG, "Test failed", e);
                broadcast(TestService.STATUS_ERROR);
            }
        } finally {
            close(control);
        }
    }

    /** Client to server: sends for ten seconds; the server measures the throughput. */
    private void upload() throws Exception {
        Socket data = openDataSocket();
        long sent = 0;
        long start;
        try {
            // TEST_START is read only after the data socket is connected, and sending begins only
            // after it.
            read(TEST_START, -1);
            broadcast(TestService.STATUS_UPLOADING);
            byte[] buffer = new byte[8192];
            Arrays.fill(buffer, (byte) 'x');
            OutputStream dataOut = data.getOutputStream();
            start = System.currentTimeMillis();
            long shown = start;
            // Time is checked before each 8 KiB write, so sending stops at the first write that
            // would start after 10 s.
            while (System.currentTimeMillis() - start < TEST_TIME) {
                checkQuit();
                dataOut.write(buffer);
                sent += buffer.length;
                if (System.currentTimeMillis() - shown >= 250) {
                    shown = System.currentTimeMillis();
                    // Bytes times 8 over elapsed milliseconds gives kbit/s, and dividing by 1000
                    // gives Mbps: 2,500,000 bytes in 2000 ms shows 10.00. The 250 ms gate keeps
                    // the divisor above zero.
                    show(sent * 8.0 / (shown - start) / 1000);
                }
            }
        } finally {
            close(data);
        }
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        // The stored upload speed is the server's own kbit/s figure; the bytes counted here only
        // fill data_up and the live display.
        double kbps = Double.parseDouble(read(TEST_MSG, -1).trim());
        read(TEST_FINALIZE, -1);
        result.setUpload(kbps / 1000);
        result.setDataUp(sent / 1000000.0);
        result.setTimeUp(seconds);
        show(kbps / 1000);
    }

    /** Server to client: the server sends for ten seconds; this side measures the throughput. */
    private void download() throws Exception {
        Socket data = openDataSocket();
        long received = 0;
        long start;
        try {
            // A short read timeout lets the loop reach checkQuit every 250 ms even while no data
            // arrives.
            data.setSoTimeout(250);
            read(TEST_START, -1);
            broadcast(TestService.STATUS_DOWNLOADING);
            InputStream dataIn = data.getInputStream();
            byte[] buffer = new byte[8192];
            start = System.currentTimeMillis();
            long shown = start;
            while (true) {
                checkQuit();
                int n;
                try {
                    n = dataIn.read(buffer);
                } catch (SocketTimeoutException e) {
                    // Idle gaps are allowed until 25 s after the start (TEST_TIME plus TIMEOUT);
                    // the loop ends normally only when read returns -1 because the server has
                    // closed the stream.
                    if (System.currentTimeMillis() - start > TEST_TIME + TIMEOUT) {
                        throw e;
                    }
                    continue;
                }
                if (n < 0) {
                    break;
                }
                received += n;
                if (System.currentTimeMillis() - shown >= 250) {
                    shown = System.currentTimeMillis();
                    show(received * 8.0 / (shown - start) / 1000);
                }
            }
        } finally {
            close(data);
        }
        // The 1 ms floor keeps the division defined; 5,000,000 bytes in 10,000 ms gives 4000
        // kbit/s, stored as 4.0 Mbps.
        long millis = Math.max(1, System.currentTimeMillis() - start);
        double kbps = received * 8.0 / millis;
        // The server's figures come first and are only logged; the client then reports its own
        // speed as a whole kbit/s number.
        Log.i(mTAG, "Server figures: " + read(TEST_MSG, -1));
        send(TEST_MSG, String.format(Locale.US, "%.0f", kbps).getBytes("US-ASCII"));
        read(TEST_FINALIZE, TEST_MSG);
        result.setDownload(kbps / 1000);
        result.setDataDown(received / 1000000.0);
        result.setTimeDown(millis / 1000.0);
        show(kbps / 1000);
    }

    /** Reads the port from TEST_PREPARE and connects to it. */
    private Socket openDataSocket() throws IOException {
        // The body is the port number in decimal; the data socket goes to the same address that
        // the control socket reached.
        int port = Integer.parseInt(read(TEST_PREPARE, -1).trim());
        Socket data = new Socket();
        data.connect(new InetSocketAddress(control.getInetAddress(), port), TIMEOUT);
        return data;
    }

    private void send(int type, byte[] body) throws IOException {
        // Frame layout is type, length high byte, length low byte, then the body; the one-byte
        // login becomes {2, 0, 1, 22}.
        byte[] message = new byte[3 + body.length];
        message[0] = (byte) type;
        message[1] = (byte) (body.length >> 8);
        message[2] = (byte) body.length;
        System.arraycopy(body, 0, message, 3, body.length);
        out.write(message);
        out.flush();
    }

    /**
     * Reads control messages, passing over those of type skipped, until one of another type
     * comes; that one must be of the expected type. Returns its body.
     */
    private String read(int expected, int skipped) throws IOException {
        int type;
        String body;
        do {
            // Type and length are read unsigned, so types up to 255 and lengths up to 65535 arrive
            // as positive ints.
            type = in.readUnsignedByte();
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            body = new String(bytes, "US-ASCII");
        } while (type == skipped);
        if (type != expected) {
            throw new IOException("Expected message " + expected + ", got " + type + ": " + body);
        }
        return body;
    }

    private boolean quitting() {
        return Thread.currentThread().isInterrupted() || Constants.wantsToQuit();
    }

    private void checkQuit() throws InterruptedException {
        if (quitting()) {
            throw new InterruptedException();
        }
    }

    /** Shows a speed in Mbps: the whole number in speedText, the two decimals in decText. */
    private void show(double mbps) {
        // The US locale keeps the decimal separator a dot for the split: 12.345 formats as
        // "12.35", which gives "12" and "35".
        final String[] parts = String.format(Locale.US, "%.2f", mbps).split("\\.");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speedText.setText(parts[0]);
                decText.setText("." + parts[1]);
            }
        });
    }

    private void broadcast(int status) {
        Intent intent = new Intent(TestService.INTENT_UPDATE_STATUS);
        intent.putExtra(TestService.EXTRA_STATUS, status);
        mContext.sendBroadcast(intent);
    }

    /**
     * A close error is only logged, so it never replaces an exception already leaving the try.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(mTAG, "Close failed", e);
        }
    }
}
