/*
 * Converts between a Route's local network address and a colon-delimited text URI that also
 * carries the current Wi-Fi SSID. A URI built on one device is read back as a Route only on a
 * device connected to the same SSID. Each instance is built from one side, Route or URI, and its
 * constructor derives the other once. Either may end up null when the input is incomplete. The
 * SSID and the hardware address can contain colons, so they are escaped with backslashes, and
 * getNextField honors those escapes while walking the string.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

public class CloudInetUri {

    private final static String TAG = "CloudInetUri";

    private final static String URI_FIELD_SSID = "ssid";
    private final static String URI_FIELD_MAC = "mac";
    private final static String URI_FIELD_IPV4 = "ipv4";
    private final static String URI_FIELD_UNSEC_PORT = "unsec";
    private final static String URI_FIELD_SEC_PORT = "sec";

    private final static String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint";
    private final static char URI_DELIMITER = ':';

    /**
     * Null when the URI passed to the constructor could not be turned into a complete Route.
     */
    private final Route inetRoute;
    private final String inetUri;
    private final Context context;

    public CloudInetUri(Route route, Context context) {
        inetRoute = route;
        this.context = context;
        inetUri = buildInetUri(inetRoute, context);
    }

    public CloudInetUri(String uri, Context context) {
        inetUri = uri;
        this.context = context;
        inetRoute = convertUriToInetRoute(inetUri, context);
    }

    public Route getRoute() {
        return inetRoute;
    }

    public String getUri() {
        return inetUri;
    }

    private String buildInetUri(Route route, Context context) {
        // An IPv4 address and at least one port that is both set and non-negative are required;
        // otherwise no URI is built.
        if (route == null || !route.isSetIpv4() || ((!route.isSetUnsecurePort() || route.getUnsecurePort() < 0) && (!route.isSetSecurePort() || route.getSecurePort() < 0))) {
            Log.info(TAG, "Incomplete or null inet route");
            return null;
        }
        // The SSID comes from this device's WifiManager, not from the route, so without a current
        // Wi-Fi connection no URI is produced.
        String ssid = escape(getSsid());
        if (StringUtil.isEmpty(ssid)) {
            Log.info(TAG, "Invalid local SSID");
            return null;
        }
        String mac = escape(route.getHardwareAddr());
        String ipv4 = route.getIpv4();
        int unsecPort = route.getUnsecurePort();
        int secPort = route.getSecurePort();
        Log.debug(TAG, "Created uri for local inet route");
        return new StringBuilder(INET_ROUTE_URI_PREFIX).append(URI_DELIMITER).append(URI_FIELD_SSID).append(URI_DELIMITER).append(ssid)
                .append(URI_DELIMITER).append(URI_FIELD_MAC).append(URI_DELIMITER).append(mac).append(URI_DELIMITER)
                .append(URI_FIELD_IPV4).append(URI_DELIMITER).append(ipv4).append(URI_DELIMITER).append(URI_FIELD_UNSEC_PORT)
                .append(URI_DELIMITER).append(unsecPort).append(URI_DELIMITER).append(URI_FIELD_SEC_PORT).append(URI_DELIMITER)
                .append(secPort).toString();
    }

    private Route convertUriToInetRoute(String uri, Context context) {
        if (uri == null || !uri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix");
            return null;
        }

        Route route = new Route();
        // The extra one skips the delimiter that follows the prefix.
        int pos = INET_ROUTE_URI_PREFIX.length() + 1;
        boolean sameNetwork = false;
        // Reads name/value pairs in any order. Each length plus one moves past the delimiter that
        // ended that piece, and unknown names are skipped together with their values.
        while (pos < uri.length()) {
            String field = getNextField(uri, pos);
            pos += field.length() + 1;
            String value = getNextField(uri, pos);
            pos += value.length() + 1;

            if (field.equals(URI_FIELD_SSID)) {
                String ssid = unescape(value);
                // A URI whose SSID differs from the one this device is connected to yields null at
                // once, whatever fields follow.
                if (StringUtil.isEmpty(ssid) || !StringUtil.sameString(ssid, getSsid())) {
                    Log.debug(TAG, "Device is not in the same network as the local one " + ssid);
                    return null;
                }
                sameNetwork = true;
            } else if (field.equals(URI_FIELD_MAC)) {
                route.setHardwareAddr(unescape(value));
            } else if (field.equals(URI_FIELD_IPV4)) {
                route.setIpv4(value);
            } else if (field.equals(URI_FIELD_UNSEC_PORT)) {
                int port = Integer.parseInt(value);
                // Ports of zero or less stay unset, so they count as missing in the completeness
                // check below.
                if (port > 0) {
                    route.setUnsecurePort(port);
                }
            } else if (field.equals(URI_FIELD_SEC_PORT)) {
                int port = Integer.parseInt(value);
                if (port > 0) {
                    route.setSecurePort(port);
                }
            } else {
                Log.debug(TAG, "Unknown field");
            }
        }
        // A route is returned only with a hardware address, an IPv4 address, a matching SSID and
        // at least one positive port.
        if (!route.isSetHardwareAddr() || !route.isSetIpv4() || !sameNetwork || (!route.isSetUnsecurePort() && !route.isSetSecurePort())) {
            Log.debug(TAG, "Incomplete inet route");
            return null;
        }
        return route;
    }

    private String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before colons are prefixed, so the backslashes added for colons
        // are not doubled again; "a:b\c" becomes "a\:b\\c".
        return value.replaceAll("\\\\", "\\\\\\\\").replaceAll(":", "\\\\:");
    }

    private String unescape(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("\\\\\\\\", "\\\\").replaceAll("\\\\:", ":");
    }

    /**
     * Scans from pos to the next unescaped delimiter or the end of the string, jumping over the
     * character after each backslash. From index 0 of "a\:b:mac" it returns "a\:b". It returns
     * null when pos is at or past the end.
     */
    private String getNextField(String uri, int pos) {
        if (uri == null || pos >= uri.length()) {
            return null;
        }
        int index = pos;
        while (index < uri.length()) {
            char ch = uri.charAt(index);
            if (ch == URI_DELIMITER) {
                break;
            }
            if (ch == '\\') {
                index++;
            }
            index++;
        }
        return uri.substring(pos, index);
    }

    /**
     * Null when WifiManager reports no connection info.
     */
    private String getSsid() {
        String result = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            result = info.getSSID();
        }
        return result;
    }
}
