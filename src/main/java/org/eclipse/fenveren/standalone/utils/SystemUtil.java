/*
 * Finds a MAC address by walking the network interfaces in the order the JDK lists them and
 * formatting the first usable hardware address. Any exception along the way is logged and gives
 * null.
 */
package org.eclipse.fenveren.standalone.utils;

import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SystemUtil.class);

    /** MAC address of the first non-loopback interface that has one, as "aa:bb:cc:dd:ee:ff"; null if none. */
    public static String getMac() {
        try {
            // getNetworkInterfaces may return null when no interface is found; Collections.list
            // would then throw, and the catch turns that into a null result.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Skips loopback interfaces and any interface whose address is missing or cannot
                // be read.
                if (ni.isLoopback() || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints each signed byte as two lower-case hex digits, so byte -1
                    // becomes ff; a colon goes before every byte except the first.
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LOG.error("getMac: " + e.getMessage());
        }
        return null;
    }
}
