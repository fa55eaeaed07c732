/*
 * Finds a hardware address for this machine. It walks all network interfaces and skips those with
 * no hardware address, an empty one, or one whose first three bytes match the virtualMacPrefixes
 * table. On the remaining interfaces it remembers the last site-local IPv4 address seen. The
 * interface owning that address is then looked up again, and its hardware address is formatted.
 * The result is null when no such address exists, and an empty string when an UnknownHostException
 * or SocketException is caught during the walk.
 */
package app;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkAddress {
    public static String getLocalMacAddress() {
        InetAddress ip = null;
        Enumeration<NetworkInterface> network;
        String mac = "";
        try {
            network = NetworkInterface.getNetworkInterfaces();
            while (network.hasMoreElements()) {
                NetworkInterface networkInterface = network.nextElement();
                Enumeration<InetAddress> ipAddresses;
                ipAddresses = networkInterface.getInetAddresses();
                if (networkInterface.getHardwareAddress() != null) {
                    // The hardware-address checks do not change inside the loop, so they decide
                    // for the whole interface whether its addresses are scanned.
                    while (ipAddresses.hasMoreElements() && networkInterface.getHardwareAddress().length > 0 && !isVirtualMac(networkInterface.getHardwareAddress())) {
                        InetAddress currentIp = ipAddresses.nextElement();
                        if (currentIp instanceof Inet4Address && currentIp.isSiteLocalAddress()) {
                            // A later match replaces an earlier one, so the last qualifying
                            // address wins; getByName on an IP literal only parses it.
                            ip = InetAddress.getByName(currentIp.getHostAddress());
                        }
                    }
                }
            }
            if (ip == null) {
                return null;

            }
            mac = formatHardwareAddress(ip);

        } catch (UnknownHostException | SocketException ex) {
            ex.printStackTrace();
        }
        return mac;


    }

    private static String formatHardwareAddress(InetAddress addr) {
        byte[] mac;
        String formatted = null;
        try {
            mac = NetworkInterface.getByInetAddress(addr).getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits, with hyphens between bytes: {0x0A,
                // (byte) 0xFF} gives 0A-FF.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            formatted = sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return formatted;
    }

    private static boolean isVirtualMac(byte[] macAddress) {
        if (null == macAddress) {
            return false;
        }

        byte[][] virtualMacPrefixes = new byte[][]{
                new byte[]{0x00, 0x05, 0x69},
                new byte[]{0x00, 0x1C, 0x14},
                new byte[]{0x00, 0x0C, 0x29},
                new byte[]{0x00, 0x50, 0x56},
                new byte[]{0x08, 0x00, 0x27},
                new byte[]{0x0A, 0x00, 0x27},
                new byte[]{0x00, 0x03, (byte) 0xFF},
                new byte[]{0x00, 0x15, 0x5D}
        };

        for (byte[] prefix : virtualMacPrefixes) {
            if (prefix[0] == macAddress[0] && prefix[1] == macAddress[1] && prefix[2] == macAddress[2]) {
                return true;
            }
        }
        return false;
    }
}
