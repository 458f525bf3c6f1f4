package courier;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UDP report services (udp.push-relay.example, udp.tracking-service.example), which can't be had here.
 * Runs map those names to this machine (stubs/udp/hosts as the JVM's jdk.net.hosts.file); this listens on the port the
 * app sends to and keeps every packet's text, in order.
 */
public class UdpReports {

    /** The port MyFirebaseMessagingService and GpsDistanceCalculator send to. */
    public static final int PORT = 8015;

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;

    private UdpReports() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::listen, "udp-reports");
        thread.setDaemon(true);
        thread.start();
    }

    public static UdpReports start() throws SocketException {
        return new UdpReports();
    }

    private void listen() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    public void stop() {
        socket.close();
    }
}
