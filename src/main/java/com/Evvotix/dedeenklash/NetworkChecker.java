/*
 * Looks only at local interface state, so it says nothing of whether any server can be reached; a
 * failure to list interfaces yields false.
 */
package com.Evvotix.dedeenklash;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network without needing a Context: some interface other than
 * loopback is up and has an address.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {

        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                // An interface with only a link-local address also counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // No interfaces can be listed.
        }

        return false;
    }
}
