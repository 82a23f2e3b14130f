/*
 * Checks that WifiDirectConnectionManager follows Wi-Fi P2P state and connection broadcasts,
 * reports them to a registered WFDListener in order, and replaces its channel when the framework
 * disconnects it. The listener records only enable and connection events, ignoring peer lists and
 * device updates. tearDown resets the static state of ShadowWifiP2pManager so later tests start
 * with the radio and peer as before.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.amazon.whisperlink.stubs.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectConnectionManagerTest {

    @After
    public void tearDown() {
        ShadowWifiP2pManager.reset();
    }

    @Test
    public void followsStateAndConnectionBroadcasts() throws Exception {
        WifiDirectConnectionManager manager = new WifiDirectConnectionManager(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<String>();
        manager.addListener(new WifiDirectConnectionManager.WFDListener() {
            public void setEnabled(boolean isEnabled) {
                events.add("enabled " + isEnabled);
            }

            public void peersAvailable(WifiP2pDeviceList peers) {
            }

            public void connected(boolean isConnected, String address) {
                events.add("connected " + isConnected);
            }

            public void deviceUpdated(WifiP2pDevice device) {
            }
        });
        // After start, the first event the listener records is "enabled true".
        manager.start();
        // the framework drops the channel and tells the listener the channel was made with
        WifiP2pManager.Channel dropped = manager.getChannel();
        ((WifiP2pManager.ChannelListener) ReflectionHelpers.getField(dropped, "mChannelListener"))
                .onChannelDisconnected();
        // The manager must answer the disconnect with a new channel; every later call uses
        // manager.getChannel() so it goes through the replacement.
        assertNotSame(dropped, manager.getChannel());
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:02";
        ShadowWifiP2pManager.setPeer(peer);
        // The connect goes straight to the WifiP2pManager with no action listener; only the
        // broadcast, delivered when the looper idles, changes isConnected.
        manager.getManager().connect(manager.getChannel(), WifiDirectConnectionManager.getConfig(peer.deviceAddress), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isConnected());
        // Removing the group and then disabling the radio produce "connected false" and "enabled
        // false", in that order.
        manager.getManager().removeGroup(manager.getChannel(), null);
        ShadowWifiP2pManager.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();

        // Exact list equality also shows each change is reported once, with nothing repeated for
        // the replaced channel.
        assertEquals(Arrays.asList("enabled true", "connected true", "connected false", "enabled false"), events);
        assertFalse(manager.isConnected() || manager.isEnabled());
        manager.stop();
    }
}
