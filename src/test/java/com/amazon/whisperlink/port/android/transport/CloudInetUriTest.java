/*
 * Checks that a Route turned into a URI by CloudInetUri comes back equal while the device reports
 * the same Wi-Fi SSID, and that the same URI gives no route once the SSID changes.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudInetUriTest {

    /**
     * Makes the application's WifiManager report a connection to the given SSID, the only input
     * this test changes between the two decodings.
     */
    private static void joinWifi(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void routeTurnsIntoUriAndBackOnTheSameNetworkOnly() {
        Context context = RuntimeEnvironment.getApplication();
        Route route = new Route();
        route.setIpv4("127.0.0.1");
        route.setHardwareAddr("02:00:00:aa:bb:cc");
        route.setUnsecurePort(4070);
        route.setSecurePort(4071);

        // The SSID holds a colon, so the round trip also checks that such a character survives
        // inside the URI.
        joinWifi(context, "home:net");
        String uri = new CloudInetUri(route, context).getUri();
        assertEquals(route, new CloudInetUri(uri, context).getRoute());

        joinWifi(context, "elsewhere");
        // Same URI, different SSID: getRoute returns null rather than a route.
        assertNull(new CloudInetUri(uri, context).getRoute());
    }
}
