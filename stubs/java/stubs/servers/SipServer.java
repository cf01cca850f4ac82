/*
 * Stand-in for a SIP server's signalling check (SipPing): on UDP port 5060 it answers an OPTIONS
 * request with "SIP/2.0 200 OK" (the request's Via, From, To, Call-ID and CSeq copied back) to the
 * port it came from, and any other request with 501 Not Implemented.
 */
package stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

class SipServer extends Thread {
    private final DatagramSocket mSocket;

    SipServer(InetSocketAddress address) throws SocketException {
        super("stub-sip");
        setDaemon(true);
        mSocket = new DatagramSocket(address);
    }

    void close() {
        mSocket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                mSocket.receive(request);
                String[] lines = new String(buf, 0, request.getLength(), StandardCharsets.UTF_8).split("\r\n");
                StringBuilder reply = new StringBuilder(lines[0].startsWith("OPTIONS ")
                        ? "SIP/2.0 200 OK\r\n" : "SIP/2.0 501 Not Implemented\r\n");
                for (String line : lines) {
                    String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim().toLowerCase() : "";
                    if (name.equals("via") || name.equals("from") || name.equals("call-id") || name.equals("cseq")) {
                        reply.append(line).append("\r\n");
                    } else if (name.equals("to")) {
                        reply.append(line).append(line.contains(";tag=") ? "" : ";tag=" + Integer.toHexString(line.hashCode()))
                                .append("\r\n");
                    }
                }
                reply.append("Allow: OPTIONS\r\nContent-Length: 0\r\n\r\n");
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                mSocket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad datagram: the loop condition decides
            }
        }
    }
}
