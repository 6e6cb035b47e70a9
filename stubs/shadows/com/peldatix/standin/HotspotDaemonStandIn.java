package com.peldatix.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the tablet's virtual hotspot daemon that com.draronex.diagnostic.fwcom.socket
 * .HostapdService talks to on this machine's port 55666. It is a plain device stand-in: each serial
 * number the app sends (ten characters and a checksum byte) is taken as bound, and answered with
 * the serial-number frame 5A 5A 00 len 05 SN CS that carries it back. It listens on 127.0.0.1 only,
 * once per JVM.
 */
public final class HotspotDaemonStandIn {
    public static final int PORT = 55666;
    private static final int SERIAL_LENGTH = 10;

    private HotspotDaemonStandIn() {
    }

    public static synchronized void startOnce() throws IOException {
        if (System.getProperty("standin.hostapd") != null) {
            return;
        }
        ServerSocket server = new ServerSocket(PORT, 4, InetAddress.getLoopbackAddress());
        System.setProperty("standin.hostapd", String.valueOf(PORT));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Thread serve = new Thread(() -> serve(client), "standin-hostapd-client");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-hostapd");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] request = new byte[SERIAL_LENGTH + 1];
            while (true) {
                in.readFully(request);
                byte[] frame = new byte[5 + SERIAL_LENGTH + 1];
                frame[0] = 0x5A;
                frame[1] = 0x5A;
                frame[3] = (byte) (SERIAL_LENGTH + 1);
                frame[4] = 0x05;
                System.arraycopy(request, 0, frame, 5, SERIAL_LENGTH);
                int sum = 0;
                for (int i = 4; i < frame.length - 1; i++) {
                    sum += frame[i];
                }
                frame[frame.length - 1] = (byte) (0xff - sum);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            // the app closed its side
        }
    }
}
