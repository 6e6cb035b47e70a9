/*
 * Queries network details of the device. It finds the default gateway and DNS servers by running
 * shell commands and reading the first output line, and an interface's IPv4 address through
 * NetworkInterface. It also converts a prefix length to a dotted subnet mask. Each shell-based
 * method closes its readers and destroys its process in release, whatever the outcome.
 */
package com.draronex.diagnostic.fwcom;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class IPUtils {

    public static String getGateWay() {

        Process process = null;
        BufferedReader eReader = null;
        BufferedReader oReader = null;
        // Returned when the command fails or prints nothing.
        String gw = "0.0.0.0";
        try {
            process = Runtime.getRuntime().exec("ip route list table 0");

            eReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            oReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String strLine = null;
            strLine = oReader.readLine();
            if (strLine != null) {
                // Takes the third whitespace-separated field of the first line only; for example,
                // a line whose fields are default, via, an address, dev and an interface name
                // yields that address.
                gw = strLine.split("\\s+")[2];
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            release(process, eReader, oReader);
        }
        return gw;
    }

    public static String getIpAddrMaskForInterfaces(String interfaceName) {
        try {
            Enumeration<NetworkInterface> infs = NetworkInterface.getNetworkInterfaces();
            while (infs != null && infs.hasMoreElements()) {
                NetworkInterface net = infs.nextElement();
                // Matches by display name, ignoring case, and returns only the first non-loopback
                // IPv4 address, with no mask; an empty string means nothing matched.
                if (net.getDisplayName().equalsIgnoreCase(interfaceName)) {
                    final Enumeration<InetAddress> enumIpAddr = net.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        final InetAddress ia = enumIpAddr.nextElement();
                        if (!ia.isLoopbackAddress()) {
                            if (ia instanceof Inet4Address) {
                                return ia.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * @param prefixLength the net's prefix length;
     * @return the subnet mask in dotted-decimal form;
     **/
    public static String calcMaskByPrefixLength(final int prefixLength) {
        int mask = 0xffffffff;
        // Prefix 0 is handled separately because Java masks int shift counts to five bits, so
        // shifting by 32 would leave all ones; prefix 20 gives 0xFFFFF000.
        mask = prefixLength == 0 ? 0 : mask << (32 - prefixLength);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts = new int[partsNum];
        for (int i = 0; i < maskParts.length; i++) {
            // Takes bytes from the low end and stores them from the last slot backwards, so index
            // 0 holds the high byte; for 0xFFFFF000, i=1 gives 0xF0=240 in slot 2, producing
            // 255.255.240.0.
            int n = (mask >> (i * bitsOfPart)) & 0xff;
            maskParts[(partsNum - 1) - i] = n;
        }
        String maskStr = "" + maskParts[0];
        for (int i = 1; i < maskParts.length; i++) {
            maskStr = maskStr + "." + maskParts[i];
        }
        return maskStr;
    }

    public static String getLocalDNS(String ifName) {
        String result;
        Process process = null;
        BufferedReader reader = null;
        try {
            // Reads the dhcp dns1 property for the interface; returns null on an IOException, and
            // also null when the command prints nothing, since readLine returns null at end of
            // stream.
            process = Runtime.getRuntime().exec("getprop dhcp." + ifName + ".dns1");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            release(process, reader);
        }

        return result;
    }

    public static String getLocalDNS2(String ifName) {
        String result;
        Process process = null;
        BufferedReader reader = null;
        try {
            // Same as getLocalDNS, but reads the second DNS server property.
            process = Runtime.getRuntime().exec("getprop dhcp." + ifName + ".dns2");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            release(process, reader);
        }

        return result;
    }

    /** Closes the readers, ignoring close errors, then ends the process. */
    private static void release(Process process, Closeable... readers) {
        for (Closeable reader : readers) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        if (process != null) {
            process.destroy();
        }
    }
}
