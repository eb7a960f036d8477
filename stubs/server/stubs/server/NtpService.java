/*
 * Stand-in for the public NTP servers that GetNTPServerTimeTask asks (*.stdtime.gov.tw), not those
 * servers: the hosts file stubs/hosts, named by -Djdk.net.hosts.file, resolves their names to
 * 127.0.0.1, and this answers NTP on UDP 127.0.0.1:123 with this machine's clock.
 */
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public final class NtpService {

    private NtpService() {
    }

    /** Listens on UDP 127.0.0.1:123 unless something in this JVM already does. */
    public static void start() {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), NtpV3Packet.NTP_PORT));
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(() -> serve(socket), "stub-ntp");
        t.setDaemon(true);
        t.start();
    }

    /** Answers each client-mode request in server mode, echoing its transmit time as originate time. */
    private static void serve(DatagramSocket socket) {
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[48], 48);
                socket.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);
                if (request.getMode() != NtpV3Packet.MODE_CLIENT) {
                    continue;
                }
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setPrecision(-20);
                reply.setReferenceId(0x4c4f434c); // "LOCL"
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                // a broken request: wait for the next one
            }
        }
    }
}
