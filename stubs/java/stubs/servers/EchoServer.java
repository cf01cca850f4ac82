/*
 * Stand-in for the echo server (WifiQualityChecker): on UDP port 8992 a one-byte request holds a
 * packet count; the answer is the ASCII number of a new port and a newline, and that port echoes up
 * to that many datagrams back to their sender, then closes.
 */
package stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

class EchoServer extends Thread {
    /** How long an echo port waits for the next datagram before it closes. */
    private static final int IDLE_MS = 10000;

    private final DatagramSocket mSocket;

    EchoServer(InetSocketAddress address) throws SocketException {
        super("stub-echo");
        setDaemon(true);
        mSocket = new DatagramSocket(address);
    }

    void close() {
        mSocket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                mSocket.receive(request);
                if (request.getLength() != 1) continue;
                int count = buf[0] & 0xFF;
                DatagramSocket echo = new DatagramSocket(new InetSocketAddress(mSocket.getLocalAddress(), 0));
                byte[] port = (echo.getLocalPort() + "\n").getBytes(StandardCharsets.US_ASCII);
                mSocket.send(new DatagramPacket(port, port.length, request.getSocketAddress()));
                Thread t = new Thread(() -> echo(echo, count), "stub-echo-" + echo.getLocalPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or one bad datagram: the loop condition decides
            }
        }
    }

    private static void echo(DatagramSocket socket, int count) {
        byte[] buf = new byte[1500];
        try {
            socket.setSoTimeout(IDLE_MS);
            for (int i = 0; i < count; i++) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                socket.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
            }
        } catch (IOException e) {
            // idle: the sender is done
        } finally {
            socket.close();
        }
    }
}
