/*
 * Measures the quality of the current Wi-Fi link by bouncing a burst of numbered UDP packets off
 * an echo server and timing their return. A run first resolves the server, sends a one-byte
 * request to a fixed port and reads back a port number. A sender thread then pushes the packets to
 * that port while the calling thread receives the echoes on the same socket; a two-party barrier
 * starts the two together. The round-trip times give median latency, loss and RTP-style jitter,
 * which are combined with the link speed and signal level from WifiManager into a WifiQuality. A
 * check either runs on a new thread and posts its result to a Handler, or blocks on the caller's
 * thread.
 */
package com.teldavik.rw;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class WifiQualityChecker
{
    public static final String TAG = WifiQualityChecker.class.getSimpleName();

    /**
     * Size of the receive buffer for echoed packets; it exceeds PACKET_SIZE, so a full 160-byte
     * echo fits.
     */
    public static final int MAX_LEN = 1500;
    /**
     * Every test datagram is padded to this many bytes, though only the first 12 carry data.
     */
    private static final int PACKET_SIZE = 160;
    private static final int NUM_PACKETS = 50;
    /**
     * Pause in milliseconds after each send, so packets leave about every 20 ms.
     */
    private static final long SEND_WAIT = 20L;
    /**
     * Fixed server port that takes the one-byte request and answers with the port to send test
     * packets to.
     */
    private static final int PORT = 8992;

    /**
     * Callbacks for the asynchronous check; both are posted to the Handler passed to check rather
     * than called on the worker thread.
     */
    public interface WifiQualityResponse {
        void onReceive(WifiQuality quality);
        void onError();
    }

    /**
     * Nominal sending time in milliseconds; 50 packets give 50 * 20 = 1000 ms, which leaves out
     * host lookup, the port handshake and the wait for late echoes.
     */
    public static long estimateTime(int packets) {
        return packets * SEND_WAIT;
    }

    /**
     * Overall budget for the receive phase: the largest latency WifiQuality allows plus the
     * sending time, so the last packet still has that long to come back after it is sent. The same
     * value bounds the wait for the port reply.
     */
    private static long getReceiveTimeout(int packets) {
        return (long) WifiQuality.getMaxTwoWayLatency() + (packets * SEND_WAIT);
    }

    /**
     * Picks the echo host by Common.isProd(); doRun fails if the name is empty or does not
     * resolve.
     */
    private static String getEchoSvr() {
        return Common.isProd() ? "echo.prod.example" : "echo.dev.example";
    }

    /**
     * start a wi-fi quality check, sending the result to responseHandler
     * @param context does not do any UI work with this context
     * @param responseHandler responseHandler that gets the results
     */
    public static void check(Context context, Handler responseHandler, WifiQualityResponse response) {
        check(context, NUM_PACKETS, responseHandler, response);
    }

    /**
     * start a wi-fi quality check, sending the result to responseHandler
     * @param context does not do any UI work with this context
     * @param responseHandler responseHandler that gets the results
     */
    public static void check(Context context, int packets, Handler responseHandler, WifiQualityResponse response) {
        // Runs the whole check on a fresh thread, so the caller is not blocked; the result or
        // error arrives through responseHandler.
        new Thread(new WifiQualityRunnable(packets, responseHandler, response, context)).start();
    }

    /**
     * start a wi-fi quality check, blocking until it finishes
     * @param context does not do any UI work with this context
     * @param quality result where the result of the check is stored
     * @return overall success indicator
     */
    public static boolean checkBlocking(Context context, WifiQuality quality) {
        return checkBlocking(context, NUM_PACKETS, quality);
    }

    /**
     * start a wi-fi quality check, blocking until it finishes
     * @param context does not do any UI work with this context
     * @param quality result where the result of the check is stored
     * @return overall success indicator
     */
    public static boolean checkBlocking(Context context, int packets, WifiQuality quality) {
        // With no Handler or response set, the runnable posts nothing; the result reaches the
        // caller only through quality and the return value, all on the calling thread.
        WifiQualityRunnable run = new WifiQualityRunnable(packets, null, null, context);
        return run.doRun(quality);
    }

    /**
     * Two-way latency, taken as the median round-trip time of the echoed packets.
     * @param received the received packets - has info about sent and
     * received time for each packet
     */
    private static double computeTwoWayLatency(List<PacketDetails> received) {
        return computeMedianTwoWayLatency(received);
    }

    /**
     * Computes the median latency, or -1 if nothing was received
     * @param received the received packets - has info about sent and
     * received time for each packet
     */
    private static double computeMedianTwoWayLatency(List<PacketDetails> received) {
        // -1 marks that no latency could be measured.
        double med = -1.0;
        if (received.size() == 0) {
            return med;
        } else {
            double[] l = new double[received.size()];
            int i = 0;
            for (PacketDetails r : received) {
                // Round-trip time in milliseconds, since both stamps come from
                // SystemClock.elapsedRealtime on this device.
                l[i] = r.received - r.sent;
                i++;
            }
            med = WifiQualityChecker.median(l);
        }
        return med;
    }

    /**
     * Sorts the array in place, then takes the middle value or the mean of the two middle values;
     * for 4, 1, 3, 2 the sorted array is 1, 2, 3, 4 and the result is (2 + 3) / 2 = 2.5. An empty
     * array gives -1.
     */
    private static double median(double[] m) {
        int n = m.length;
        if (n == 0)
        {
            return -1.0;
        } else {
            Arrays.sort(m);
            if (n % 2 == 0) {
                double x = m[n/2-1],
                       y = m[n/2];
                return (x+y)/2;
            } else {
                return m[n/2];
            }
        }
    }

    /**
     * Loss = 100*(1 - NPR/NPS)
     *
     * Where:
     *     NPR = Number of test packets received back
     *     NPS = Number of test packets sent by the local system
     *
     * @param numReceived the actual receipts recorded (might be less than numSent)
     * @param numSent the number sent
     */
    private static double computeTwoWayLoss( int numReceived, int numSent ) {
        // For 45 echoes out of 50 sent this gives 100 * (1 - 0.9) = 10 percent. With numSent of
        // zero the division is 0/0 in floating point, so the result is NaN rather than an
        // exception.
        return 100. * (1. - ((double) numReceived / (double) numSent));
    }

    /**
     * Computes jitter with the RTP formula (RFC 3550):
     *          If Di is the difference in the transit times for packet i and i-1, then J(i) = J(i-1) +(|Di|-J(i-1))/16
     *
     * Returns -1 if fewer than two packets were received.
     * @param received the received packets - has info about sent
     * and received time for each packet
     */
    private static double computeTwoWayJitter( List<PacketDetails> received ) {
        double J = -1.0;
        if (received.size() <= 1) {
            return J;
        } else {
            J = 0;
            // Walks neighbouring pairs in arrival order, which is the order of the list and not
            // necessarily the order of index.
            for (int i = 0; i < received.size()-1; i++) {
                PacketDetails dm1 = received.get(i),
                        d = received.get(i+1);
                long toDim1 = (dm1.received - dm1.sent),
                        toDi = (d.received - d.sent),
                        Di = toDi - toDim1;
                // With transit times of 10, 14 and 12 ms, the first step gives 0 + (4 - 0) / 16 =
                // 0.25 and the second gives 0.25 + (2 - 0.25) / 16 = 0.359375.
                J = J + ((Math.abs(Di)) - J)/16.;
            }

        }
        return J;
    }

    /**
     * Link speed of the current connection, which WifiInfo gives in Mbps, or -1 when no
     * WifiManager or connection info is available.
     */
    private static int getLinkSpeed( Context context ) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null) {
                return wInfo.getLinkSpeed();
            }
        }
        return -1;
    }

    private static int getWifiSignal( Context context ) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null) {
                // Maps the RSSI onto six levels, 0 to 5, so a real reading is never negative and
                // -1 still marks failure.
                return WifiManager.calculateSignalLevel(wInfo.getRssi(), 6);
            }
        }
        return -1;
    }

    /**
     * Writes the 12-byte header (4-byte index, then 8-byte send time) at the start of a zeroed
     * 160-byte buffer; the rest stays zero, and a longer encoding would be cut to 160 bytes.
     */
    private static byte[] encodePacket( PacketDetails details ) {
        byte[] buf = new byte[PACKET_SIZE];
        byte[] bytes = details.getBytes();
        int len = PACKET_SIZE - bytes.length;
        if (len > 0) {
            System.arraycopy(bytes, 0, buf, 0, bytes.length);
        } else {
            System.arraycopy(bytes, 0, buf, 0, PACKET_SIZE);
        }
        return buf;
    }

    private static PacketDetails decodePacket( byte[] bytes ) {
        return PacketDetails.fromBytes(bytes);
    }

    /**
     * Per-packet record: index and sent travel in the datagram, while received is stamped locally
     * when the echo arrives.
     */
    private static class PacketDetails {
        public int index;
        public long sent;
        public long received;

        public PacketDetails( int i, long s ) {
            index = i;
            sent = s;
        }

        /**
         * Big-endian encoding from DataOutputStream; returns null only if writing fails.
         */
        public byte[] getBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] bytes = null;
            try {
                dos.writeInt(index);
                dos.writeLong(sent);
                dos.flush();
            } catch (IOException e) {
                return bytes;
            }
            bytes = baos.toByteArray();
            return bytes;
        }

        /**
         * Reads only the first 12 bytes, so the zero padding after them is ignored; returns null
         * if fewer than 12 bytes are available.
         */
        public static PacketDetails fromBytes( byte[] bytes ) {
            PacketDetails details = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int i = dis.readInt();
                long s = dis.readLong();
                details = new PacketDetails(i, s);
            } catch (IOException e) {
                return details;
            }
            return details;
        }
    };

    /**
     * Sends the test packets from its own thread on the socket that WifiQualityRunnable created,
     * while that runnable receives on the same socket.
     */
    private static class SendPacketsRunnable implements Runnable {
        private DatagramSocket mSocket;
        private InetAddress mAddress;
        private int mPort;
        private CyclicBarrier mBarrier;
        int mNumPackets = NUM_PACKETS;

        public SendPacketsRunnable( DatagramSocket socket, InetAddress addr, int port, CyclicBarrier barrier,
                                    int packets ) {
            mSocket = socket;
            mAddress = addr;
            mPort = port;
            mBarrier = barrier;
            mNumPackets = packets;
        }

        @Override
        public void run() {
            if (Common.dbg()) Log.d(TAG, "SendPacketsRunnable.run()");

            InetAddress serverAddr = mAddress;
            int port = mPort;
            int numPackets = mNumPackets;

            if (Common.dbg()) Log.d(TAG, "serverAddr=" + serverAddr.toString() + " PORT=" + port);

            if (Common.dbg()) Log.d(TAG, "SendPacketsRunnable.run().sending");
            try {
                // Waits until the receiver has set its timeout and is about to listen, so no echo
                // returns before anyone is receiving; an interrupted or broken barrier just lets
                // sending start anyway.
                mBarrier.await();
            } catch (InterruptedException e) {
                // continue on
            } catch (BrokenBarrierException e) {
                // continue on
            }

            for (int i = 0; i < numPackets; i++) {
                // The send time is taken just before encoding, so the measured round trip includes
                // encoding and the send call.
                PacketDetails details = new PacketDetails(i, SystemClock.elapsedRealtime());
                byte[] payload = WifiQualityChecker.encodePacket(details);
                DatagramPacket datagramPacket = new DatagramPacket(payload, PACKET_SIZE,
                        serverAddr, port);
                try {
                    mSocket.send(datagramPacket);
                    // Spacing packets 20 ms apart spreads the burst over time; if send throws,
                    // this sleep is skipped for that packet.
                    Thread.sleep(SEND_WAIT);
                } catch (IOException e) {
                    if (Common.dbg())
                        Log.d(TAG, "exception sending a udp packet", e);
                    // The receiver closes the socket when it finishes, so once sends fail on a
                    // closed socket there is no point going on; other send errors just skip that
                    // packet.
                    if (mSocket.isClosed()) {
                        break;
                    }
                } catch (InterruptedException e) {
                }
            }
            if (Common.dbg()) Log.d(TAG, "SendPacketsRunnable.run().done");
        }
    }

    /**
     * Runs one complete check: socket setup, host lookup, port handshake, then parallel send and
     * receive. The socket in mSocket is created per run in initSocket and shared with the sender
     * thread.
     */
    private static class WifiQualityRunnable implements Runnable {
        private Handler mHandler;
        private WifiQualityResponse mResponse;
        private DatagramSocket mSocket;
        private int mNumPackets = NUM_PACKETS;
        private Context mContext;

        public WifiQualityRunnable( int packets, Handler h, WifiQualityResponse response, Context context) {
            mNumPackets = packets;
            mHandler = h;
            mResponse = response;
            mContext = context;
        }

        @Override
        public void run() {
            if (Common.dbg()) Log.d(TAG, "WifiQualityRunnable.run()");
            WifiQuality quality = new WifiQuality();
            // Only the success flag decides which callback fires; on success the filled quality
            // object is handed to onReceive.
            boolean successful = doRun(quality);
            if (!successful) {
                error();
            } else {
                done(quality);
            }
        }

        /**
         * Returns true only when a result was produced and WifiQuality does not report it
         * unreachable; each earlier failure returns false.
         */
        public boolean doRun(WifiQuality quality) {
            if (!initSocket()) {
                return false;
            }
            String addr = WifiQualityChecker.getEchoSvr();

            if (TextUtils.isEmpty(addr)) {
                mSocket.close();
                return false;
            }
            InetAddress serverAddr = null;
            try {
                serverAddr = InetAddress.getByName(addr);
            } catch (UnknownHostException e) {
                if (Common.dbg()) Log.e(TAG, "doRun().UnknownHostException");
                mSocket.close();
                return false;
            }
            if (Common.dbg()) Log.i(TAG, "address=" + serverAddr);
            if (serverAddr != null) {
                int port = getPort(serverAddr);
                if (port < 0) {
                    if (Common.dbg()) Log.e(TAG, "doRun() : failed to receive port assignment");
                    mSocket.close();
                    return false;
                }
                // Two parties: this thread in receive and the sender thread, released together so
                // sending starts only once receiving is set up.
                CyclicBarrier barrier = new CyclicBarrier(2);
                startSend(serverAddr, port, barrier);
                // Blocks here until every packet is echoed or the receive budget runs out.
                quality.set(receive(barrier));
                return !quality.unreachable();
            }
            return false;
        }

        private void error() {
            if (mHandler != null && mResponse != null) {
                // Posting moves the callback onto the Handler's looper thread instead of this
                // worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResponse.onError();
                    }
                });
            }
        }

        private void done(final WifiQuality quality) {
            if (mHandler != null && mResponse != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResponse.onReceive(quality);
                    }
                });
            }
        }

        private boolean initSocket() {
            try {
                // Bound to any free local port; the same socket is used for the handshake, sending
                // and receiving, so the server can reply to the address it saw.
                mSocket = new DatagramSocket();
                return true;
            } catch (SocketException e) {

            }
            return false;
        }

        private DatagramPacket makeRecvPortPacket() {
            // Room for a port reply of at most five bytes, such as 40123; anything longer is cut
            // off by the socket.
            byte[] data = new byte[5];
            return new DatagramPacket( data, data.length );
        }

        /**
         * Treats the reply as text and parses its first line as a decimal port number; unparsable
         * text leaves -1, which doRun treats as failure.
         */
        private int parseRecvPortPacket( DatagramPacket packet ) {
            byte[] data = packet.getData();
            if (Common.dbg()) Log.i(TAG, "received data " + data.toString());
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
            int port = -1;
            try {
                String val = reader.readLine();
                if (Common.dbg()) Log.i(TAG, "got string " + val);
                port = Integer.parseInt(val);
                if (Common.dbg()) Log.i(TAG, "assigned port " + port);
            } catch (IOException e) {

            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not format port assignment to integer");
            }
            return port;
        }

        private DatagramPacket makeAuthPacket( InetAddress address, int port ) {
            // The request is the packet count in one byte, so only the low eight bits are sent: 50
            // goes as 50, while 300 would go as 44.
            byte[] buf = { (byte) mNumPackets };
            return new DatagramPacket(buf, buf.length, address, port);
        }

        private int getPort( InetAddress serverAddr ) {
            DatagramPacket packet = makeAuthPacket(serverAddr, PORT);
            DatagramPacket recvPortPacket = makeRecvPortPacket();
            if (packet != null && recvPortPacket != null) {
                try {
                    if (Common.dbg()) Log.i(TAG, "sending auth packet");
                    mSocket.send(packet);
                    if (Common.dbg()) Log.i(TAG, "receiving port assignment");
                    // The timeout is set after the send but before the blocking receive, so a
                    // missing reply ends in an exception and -1 instead of a hang.
                    mSocket.setSoTimeout((int)getReceiveTimeout(mNumPackets));
                    mSocket.receive(recvPortPacket);
                } catch (IOException e) {
                    if (Common.dbg()) Log.d(TAG, "exception receiving port assignment", e);
                    return -1;
                }
                return parseRecvPortPacket(recvPortPacket);
            }
            return -1;
        }

        private void startSend( InetAddress serverAddr, int port, CyclicBarrier barrier ) {
            if (Common.dbg()) Log.d(TAG, "WifiQualityRunnable.startSend()");
            // The sender gets the same socket, so echoes of its packets come back to the port this
            // thread listens on.
            new Thread(new SendPacketsRunnable(mSocket, serverAddr, port, barrier, mNumPackets)).start();
        }

        private WifiQuality receive(CyclicBarrier barrier) {
            if (Common.dbg()) Log.d(TAG, "WifiQualityRunnable.receive()");
            byte[] recvBuf = new byte[MAX_LEN];
            DatagramPacket rPacket = new DatagramPacket(recvBuf, recvBuf.length);
            WifiQuality quality = null;
            try {
                // Each single receive waits at most the maximum latency; the loop below enforces
                // the overall budget.
                mSocket.setSoTimeout((int)WifiQuality.getMaxTwoWayLatency());
            } catch (SocketException e) {
                return quality;
            }
            List<PacketDetails> received = new ArrayList<>( mNumPackets );
            try {
                barrier.await();
            } catch (InterruptedException e) {
                // continue on
            } catch (BrokenBarrierException e) {
                // continue on
            }
            // The overall budget is measured from the moment both threads pass the barrier.
            long receiveStart = SystemClock.elapsedRealtime();
            boolean receivedFinalPacket = false;
            // Stops once as many echoes as packets sent have arrived, or when the budget from
            // getReceiveTimeout has elapsed; with 50 packets that is the maximum latency plus 1000
            // ms.
            while (received.size() < mNumPackets) {
                if (SystemClock.elapsedRealtime() - receiveStart < getReceiveTimeout(mNumPackets)) {
                    // this method blocks until a packet arrives or the socket times out
                    try {
                        mSocket.receive(rPacket);
                        // Decoding the whole buffer works because only its first 12 bytes are
                        // read.
                        PacketDetails r = WifiQualityChecker.decodePacket(rPacket.getData());
                        // if we got the final packet, keep track but keep trying to get others
                        if (r.index == (mNumPackets-1)) {
                            receivedFinalPacket = true;
                        }
                        // Stamped after decoding, on the same clock as the send time, so the
                        // difference is the round trip in milliseconds.
                        r.received = SystemClock.elapsedRealtime();
                        received.add(r);
                    } catch (IOException e) {
                        // we don't break here because we're within the overall receive timeout.
                        if (Common.dbg()) Log.d(TAG, "WifiQualityRunnable.receive().timeout");
                    }
                } else {
                    if (Common.dbg()) Log.e(TAG, "receive timeout");
                    break;
                }
            }
            // Closing here also stops the sender if it is still going, since its next send fails
            // on the closed socket.
            mSocket.close();

            double twoWayLatency = computeTwoWayLatency(received);
            double twoWayLoss = computeTwoWayLoss(received.size(), mNumPackets);
            double twoWayJitter = computeTwoWayJitter(received);
            double linkSpeed = getLinkSpeed(mContext);
            double signal = getWifiSignal(mContext);
            // Without a usable link speed or signal level no result is built, and null goes back
            // to doRun.
            if (linkSpeed <= 0 || signal < 0) {
                quality = null;
            } else {
                if (Common.dbg()) Log.d(TAG, "WifiQualityRunnable.receive().results:");
                if (Common.dbg()) Log.d(TAG, "\treceived = " + received.size());
                if (Common.dbg()) Log.d(TAG, "\tlatency = " + twoWayLatency);
                if (Common.dbg()) Log.d(TAG, "\tloss = " + twoWayLoss);
                if (Common.dbg()) Log.d(TAG, "\tjitter = " + twoWayJitter);
                if (Common.dbg()) Log.d(TAG, "\tlinkSpeed = " + linkSpeed);
                if (Common.dbg()) Log.d(TAG, "\tsignal = " + signal);
                if (Common.dbg()) Log.d(TAG, "\trecv final = " + receivedFinalPacket);
                quality = new WifiQuality(twoWayLatency, twoWayLoss, twoWayJitter, linkSpeed, signal);
            }
            return quality;
        }
    }
}
