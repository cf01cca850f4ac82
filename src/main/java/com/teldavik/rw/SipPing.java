package com.teldavik.rw;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Formatter;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Simple pinger that sends a ping SIP packet. The pong is expected to be a (SIP) 200 OK.
 * Use this to do a 'signalling layer' health check of a SIP router.
 */
public class SipPing {

    private static final String TAG = SipPing.class.getSimpleName();
    private InetAddress mAddress;
    private String mHost;
    private int mPort;

    /**
     * Result of pinging
     */
    public static abstract class Result {
        /**
         * Receives true only when the reply's status line is 200 OK.
         */
        public abstract void handle(boolean pinged);
    }

    /**
     * Encapsulates the action of pinging with a SIP packet in an async manner
     *
     * @param executor the executor on which the pinging will occur
     * @param sipPing the pinger to be executed
     * @param handler the handler through which the result will be posted
     * @param result the action to be taken with the outcome of the ping
     */
    public static void execute(ExecutorService executor, final SipPing sipPing,
            final Handler handler, final Result result) {
        // The blocking ping runs on the executor; only the result is posted back to the handler's
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean pinged = sipPing.run();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.handle(pinged);
                    }
                });
            }
        });
    }

    /**
     * The remote target to ping is referenced by the host and port parameters.
     * @param host the host name or ip
     * @param port the port the target is listening on
     */
    public SipPing(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * Attempts to resolve and return the ip address of the remote target. If already attempted
     * will just return what was previously found. Sticks the found address into the mAddress
     * member.
     * @return the ip address of the remote target
     */
    private InetAddress getAddress() {
        // The address is cached only after a successful lookup. A failed lookup returns null and
        // is retried on the next call, and a null or empty host returns null without a lookup.
        InetAddress a = null;
        if (mAddress != null) {
            a = mAddress;
        }
        else if (!TextUtils.isEmpty(mHost)) {
            try {
                mAddress = InetAddress.getByName(mHost);
            }
            catch (UnknownHostException uhe) {
                Log.e(TAG, "unknown host " + mHost);
                return a;
            }
            a = mAddress;
        }
        return a;
    }

    private void debug(String s) {
        if (Common.dbg()) {
            Log.d(TAG, s);
        }
    }

    /**
     * The actual pinging. Should be called from a worker thread.
     * @return true if the ping succeeded (received 200 OK), false otherwise
     */
    public boolean run() {
        if (Common.dbg()) {
            Log.i(TAG, "host = " + mHost + ", port = " + mPort);
        }

        DatagramSocket socket = null;
        InputStream inStream = null;
        InputStreamReader inReader = null;
        BufferedReader inBuffer = null;

        InetAddress address = getAddress();
        // Without a resolved address nothing is sent and the ping counts as failed.
        if (address == null) {
            return false;
        }
        try {
            socket = new DatagramSocket();
            // The socket is unbound, so it gets an ephemeral port. That port goes into the Via,
            // From and Contact headers so the reply comes back to this socket.
            int localPort = socket.getLocalPort();
            Formatter pingMsg = new Formatter();
            // Arguments follow the specifier order in PING_MSG: request URI host and port, Via
            // port, From port, To host and port, Call-ID, Contact port. The random UUID gives
            // every ping its own Call-ID.
            pingMsg.format(PING_MSG,
                    mHost, mPort,
                    localPort,
                    localPort, mHost, mPort,
                    UUID.randomUUID().toString(),
                    localPort);
            debug("Sending \n" + pingMsg);

            byte[] sendData = pingMsg.toString().getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, mPort);
            socket.send(sendPacket);

            // Replies longer than 2048 bytes are cut off; only the first line is examined.
            byte[] receiveData = new byte[2048];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // The timeout must be set before receive(). A missing reply throws
            // SocketTimeoutException, an IOException, so it is logged below and the ping returns
            // false.
            socket.setSoTimeout(3000);
            socket.receive(receivePacket);

            inStream = new ByteArrayInputStream(receiveData);
            inReader = new InputStreamReader(inStream);
            inBuffer = new BufferedReader(inReader);
            String firstLine = inBuffer.readLine();
            // A status line such as "SIP/2.0 200 OK" splits into at most three parts. The reason
            // phrase must be exactly "OK", in any case, and any other status falls through to
            // false.
            String[] paramStrs = firstLine.split(" ", 3);
            if (paramStrs.length >= 3 && paramStrs[1] != null && paramStrs[1].equals("200") &&
                    paramStrs[2] != null && paramStrs[2].equalsIgnoreCase("ok")) {
                if (Common.dbg()) {
                    Log.i(TAG, "200 ok");
                }
                return true;
            }
        }
        catch (SocketException e) {
            Log.w(TAG, "Exception when SIP pinging! ", e);
        }
        catch (UnknownHostException e) {
            Log.w(TAG, "Can't SIP ping! Unknown host: " + mHost);
        }
        catch (IOException e) {
            Log.w(TAG, "Unable to send SIP ping packet to " + mHost + ":" + mPort, e);
        }
        finally {
            try {
                if (socket != null) socket.close();
                if (inStream != null) inStream.close();
                if (inReader != null) inReader.close();
                if (inBuffer != null) inBuffer.close();
            }
            catch (IOException ee) {}
        }
        return false;
    }

    /**
     * Headers end with CRLF and a blank line ends the message. Content-Length is 0 because the
     * request has no body.
     */
    private static final String PING_MSG =
            "OPTIONS sip:pinger@%s:%d SIP/2.0\r\n" +
                    "Via: SIP/2.0/UDP 127.0.0.1:%d;branch=z9hG4bK.30bbee6e;rport;alias\r\n" +
                    "From: sip:republicAppPinger@127.0.0.1:%d;tag=3f97f267\r\n" +
                    "To: sip:pinger@%s:%d\r\n" +
                    "Call-ID: %s@127.0.0.1\r\n" +
                    "CSeq: 1 OPTIONS\r\n" +
                    "Contact: sip:republicAppPinger@127.0.0.1:%d\r\n" +
                    "Content-Length: 0\r\n" +
                    "Max-Forwards: 70\r\n" +
                    "User-Agent: republic/0.01 (app-1.0)\r\n" +
                    "Accept: text/plain\r\n\r\n";
}
