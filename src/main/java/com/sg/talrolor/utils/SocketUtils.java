package com.sg.talrolor.utils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public class SocketUtils {

    private SocketUtils() {
    }

    /**
     * True when the TCP port, and the UDP port too when asked, can be bound on this machine.
     */
    public static boolean available(int port, boolean checkUdp) {
        // The TCP port stays bound while the UDP port is tried; both are released before
        // returning.
        try (ServerSocket tcp = new ServerSocket(port)) {
            if (checkUdp) {
                // A UDP port already in use throws a SocketException, which is an IOException, so
                // the result is false.
                new DatagramSocket(port).close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
