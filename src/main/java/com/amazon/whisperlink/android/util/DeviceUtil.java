package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Addresses of this device's network interfaces.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    private static final String ARP_TABLE = "/proc/net/arp";

    private static final long ARP_RETRY_INTERVAL = 1000L;

    /**
     * @return the platform's "inet.address" setting if set, else the IPv4 address of this device on
     *         its Wi-Fi ("wlan") or Ethernet ("eth") interface, null if it has none
     */
    public static String getLocalWlanOrEthernetIPAddress() {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        String address = platform == null ? null
                : platform.getSettings().getString(PlatformCoreManager.SETTING_INET_ADDRESS, null);
        if (address != null) {
            return address;
        }
        address = getIPv4Address("wlan");
        return address != null ? address : getIPv4Address("eth");
    }

    /**
     * @return the IPv4 address of this device on its Wi-Fi Direct ("p2p") interface, null if none
     */
    public static String getLocalWFDIPAddress() {
        return getIPv4Address("p2p");
    }

    private static String getIPv4Address(String interfacePrefix) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp() && intf.getName().startsWith(interfacePrefix)) {
                    for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.warning(TAG, "Could not read the network interfaces", e);
        }
        return null;
    }

    /**
     * @return the address as "aa:bb:cc:dd:ee:ff", null for no address
     */
    public static String getMacAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null || hardwareAddress.length == 0) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : hardwareAddress) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02x", b & 0xff));
        }
        return mac.toString();
    }

    /**
     * Looks the Wi-Fi Direct peer up in the ARP table, trying again once a second until it is there.
     *
     * @return the peer's IPv4 address, null if it is not found after the given retries
     */
    public static String getWFDClientIpAddrFromMacAddr(String macAddr, int retries) {
        for (int i = 0; i <= retries; i++) {
            try (BufferedReader arp = new BufferedReader(new FileReader(ARP_TABLE))) {
                for (String line = arp.readLine(); line != null; line = arp.readLine()) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 3 && fields[3].equalsIgnoreCase(macAddr)) {
                        return fields[0];
                    }
                }
            } catch (IOException e) {
                Log.warning(TAG, "Could not read the ARP table", e);
            }
            try {
                if (i < retries) {
                    Thread.sleep(ARP_RETRY_INTERVAL);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
