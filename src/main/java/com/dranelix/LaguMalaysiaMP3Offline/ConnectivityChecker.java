/*
 * Scans the device's network interfaces and answers true at the first one that is up and not
 * loopback. A SocketException reads as offline.
 */
package com.dranelix.LaguMalaysiaMP3Offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is up, without a Context: a network interface other than loopback is up.
 */
final class ConnectivityChecker {

    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which also
            // gives false.
            while (networks != null && networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces could not be read
        }
        return false;
    }
}
