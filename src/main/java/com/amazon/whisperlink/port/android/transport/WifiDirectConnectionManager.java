/*
 * Wraps Android's WifiP2pManager so callers get Wi-Fi Direct events through a small listener
 * interface. start creates a handler thread, opens a P2P channel on its looper and registers a
 * broadcast receiver for five P2P actions. stop undoes these steps. Each broadcast passes through
 * handleBroadcast, which updates the enabled, connected and discovery flags and fans the change
 * out to every registered WFDListener. Peer lists are requested asynchronously on the handler
 * thread and also delivered to the listeners. initialize must run before start, and the
 * constructor calls it.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.util.Log;

import java.util.HashSet;
import java.util.Set;

public class WifiDirectConnectionManager implements ChannelListener {

    /**
     * Bundles the manager with a channel as public mutable fields. isValid is true only when both
     * fields are set, so a pair taken before start or after stop (channel null) is invalid.
     */
    public static class WifiDirectPair {
        public Channel channel;

        public WifiP2pManager manager;

        public WifiDirectPair(WifiP2pManager manager, Channel channel) {
            this.channel = channel;
            this.manager = manager;
        }

        @Override
        public String toString() {
            StringBuilder bldr = new StringBuilder();
            bldr.append("channel=");
            bldr.append(channel);
            bldr.append(", ");
            bldr.append("manager=");
            bldr.append(manager);
            return bldr.toString();
        }

        public boolean isValid() {
            return channel != null && manager != null;
        }
    }

    private static final String TAG = "WifiDirectConnectionManager";
    private WifiP2pManager wifiP2pManager;
    private Channel wifiP2pChannel;
    private Context ctx;
    /**
     * A HashSet, so adding the same listener twice still registers it once, and the notification
     * order is unspecified.
     */
    private Set<WFDListener> listeners;
    private WFDBroadcastReceiver receiver;
    private boolean isConnected;
    private boolean isEnabled;
    /**
     * Guards start and stop, so repeated calls to either are no-ops.
     */
    private boolean started;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Mirrors the last discovery-changed broadcast and is reset when P2P is reported disabled.
     */
    private boolean discoveryStarted;
    // This is the delay before calling WifiDirect.requestPeer when the WifiDirect status changed to enabled
    private static final long DELAY_BEFORE_REQUEST_PEERS_AFTER_WIFI_ENABLED = 2000L;

    /**
     * Rejects API levels below JELLY_BEAN_MR1 (17), and passes on initialize's
     * InstantiationException when the device has no P2P service.
     */
    public WifiDirectConnectionManager(Context ctx) throws InstantiationException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.debug(TAG, "Fail to create wifi direct connection manager");
            throw new InstantiationException("Unsupported API version:" + Build.VERSION.SDK_INT);
        }
        initialize(ctx);
    }

    /**
     * The channel is bound to the new thread's looper, so channel callbacks and the peer requests
     * posted through handler both run there. The handler exists before the receiver is registered
     * because broadcasts can lead to requestPeers, which posts to it.
     */
    public synchronized void start() {
        if (!started) {
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = new HandlerThread("WFD Connection Mgr Handler");
            handlerThread.start();
            wifiP2pChannel = wifiP2pManager.initialize(ctx, handlerThread.getLooper(), this);
            handler = new Handler(handlerThread.getLooper());
            ctx.registerReceiver(receiver, buildWifiP2pIntentFilter());
            started = true;
        }
    }

    /**
     * Unregisters first so no broadcast reaches handleBroadcast after handler is nulled. Quitting
     * the looper also drops any delayed peer request still queued. Listeners and the enabled and
     * connected flags are kept.
     */
    public synchronized void stop() {
        Log.info(TAG, "WifiDirectConnectionManager stop.");
        if (!started) {
            return;
        }
        ctx.unregisterReceiver(receiver);
        handlerThread.interrupt();
        handlerThread.quit();
        handlerThread = null;
        wifiP2pChannel = null;
        handler = null;
        started = false;
    }

    public synchronized void addListener(WFDListener listener) {
        listeners.add(listener);
    }

    public synchronized boolean removeListener(WFDListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Returns null before start and after stop.
     */
    public synchronized Channel getChannel() {
        return wifiP2pChannel;
    }

    public synchronized WifiP2pManager getManager() {
        return wifiP2pManager;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Called by the framework when the channel is lost. It opens a replacement on the same looper,
     * so handlerThread must still exist, which holds only while started.
     */
    @Override
    public synchronized void onChannelDisconnected() {
        Log.info(TAG, "Wifi P2P Channel disconnected");
        wifiP2pChannel = wifiP2pManager.initialize(ctx, handlerThread.getLooper(), this);
    }

    /**
     * Runs under the instance lock, so flag updates and the listener callbacks made from these
     * paths happen while holding it. Actions outside the five listed are ignored.
     */
    public synchronized void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        Log.debug(TAG, "intent received=" + action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            handleStateChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            handlePeersChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            handleConnectionChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            handleDeviceChange(intent);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            handleDiscoveryChange(intent);
        }
    }

    private void handleDiscoveryChange(Intent intent) {
        Log.debug(TAG, "discovery changed");
        // A missing extra defaults to STOPPED, so it counts as discovery stopped.
        int extra = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        if (extra == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
            Log.debug(TAG, "discovery started");
            discoveryStarted = true;
        } else if (extra == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
            Log.debug(TAG, "discovery stoppped");
            discoveryStarted = false;
        }
    }

    private void handleDeviceChange(Intent intent) {
        Log.debug(TAG, "this device changed");
        // The device may be null if the extra is absent, and it is passed to listeners as-is.
        WifiP2pDevice extra = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        deviceUpdated(extra);
    }

    private void handleConnectionChange(Intent intent) {
        Log.debug(TAG, "connection changed");
        NetworkInfo nwInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        setConnected(nwInfo);
    }

    private void handlePeersChange(Intent intent) {
        Log.debug(TAG, "peer list changed");
        // The intent's contents are not used, and a full peer list is requested with no delay.
        this.requestPeers(0L);
    }

    private void handleStateChange(Intent intent) {
        // A missing extra counts as disabled, and any other value counts as enabled. For example,
        // an enabled broadcast while discoveryStarted is false notifies listeners (only if
        // previously disabled) and then schedules a peer request 2000 ms later.
        int extra = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        Log.debug(TAG, "wifi p2p state changed=" + extra);
        if (extra == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            setEnabled(false);
            discoveryStarted = false;
        } else {
            setEnabled(true);
            if (!discoveryStarted) {
                Log.debug(TAG, "Wifi is back but we are not discovering.");
                // Delay the requestPeers after Wi-Fi Direct comes back
                requestPeers(DELAY_BEFORE_REQUEST_PEERS_AFTER_WIFI_ENABLED);
            }
        }
    }

    /**
     * The channel field is read when the runnable runs, not when it is posted, so a channel
     * replaced by onChannelDisconnected is picked up. Requires handler to be non-null, that is,
     * the manager has been started.
     */
    private void requestPeers(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiP2pManager.requestPeers(wifiP2pChannel, new PeerListListener() {

                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        peersAvailable(peers);
                    }
                });
            }
        }, delay);
    }

    /**
     * Builds a push-button WPS config for the given peer address. groupOwnerIntent takes values 0
     * to 15, and 0 is the lowest preference.
     */
    public static WifiP2pConfig getConfig(String address) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        config.wps.setup = WpsInfo.PBC;
        // ensure phone does not become group owner.
        config.groupOwnerIntent = 0;
        return config;
    }

    /**
     * Replaces the listener set and receiver and clears both flags, so a second call drops every
     * listener added before it.
     */
    public synchronized void initialize(Context ctx) throws InstantiationException {
        this.ctx = ctx;
        wifiP2pManager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager == null) {
            throw new InstantiationException("Fail to get wifi p2p service");
        }
        isEnabled = false;
        isConnected = false;
        listeners = new HashSet<WFDListener>();
        receiver = new WFDBroadcastReceiver(this);
    }

    private static class WFDBroadcastReceiver extends BroadcastReceiver {

        WifiDirectConnectionManager mgr;

        WFDBroadcastReceiver(WifiDirectConnectionManager mgr) {
            this.mgr = mgr;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mgr.handleBroadcast(context, intent);
        }
    }

    public interface WFDListener {

        public void setEnabled(boolean isEnabled);

        public void peersAvailable(WifiP2pDeviceList peers);

        public void connected(boolean isConnected, String address);

        public void deviceUpdated(WifiP2pDevice device);
    }

    /**
     * Notifies only on a real change. For example, two enabled broadcasts in a row produce one
     * callback.
     */
    private void setEnabled(boolean isEnabled) {
        if (this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        for (WFDListener listener : listeners) {
            listener.setEnabled(this.isEnabled);
        }
    }

    /**
     * Called from the peer-list callback on the handler thread, not from handleBroadcast.
     */
    private void peersAvailable(WifiP2pDeviceList deviceList) {
        for (WFDListener listener : listeners) {
            listener.peersAvailable(deviceList);
        }
    }

    /**
     * A null NetworkInfo counts as disconnected. The address is non-null only when connected, and
     * listeners are told on every connection broadcast, even when the state is unchanged.
     */
    private void setConnected(NetworkInfo nwInfo) {
        String ipAddress = null;
        if (nwInfo != null && nwInfo.isConnected()) {
            // we are now connected
            Log.debug(TAG, "Set connected=" + nwInfo.isConnected());
            isConnected = true;
            ipAddress = DeviceUtil.getLocalWFDIPAddress();
        } else {
            Log.debug(TAG, "Set connected=" + false);
            isConnected = false;
        }
        for (WFDListener listener : listeners) {
            listener.connected(isConnected, ipAddress);
        }
    }

    private void deviceUpdated(WifiP2pDevice device) {
        for (WFDListener listener : listeners) {
            listener.deviceUpdated(device);
        }
    }

    /**
     * Matches exactly the actions that handleBroadcast dispatches on.
     */
    private IntentFilter buildWifiP2pIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        return filter;
    }

    public synchronized boolean isDiscoveryStarted() {
        return discoveryStarted;
    }

    /**
     * Builds a new pair from the current fields on each call, so it does not follow later channel
     * changes.
     */
    public synchronized WifiDirectPair getWifiDirectPair() {
        return new WifiDirectPair(wifiP2pManager, wifiP2pChannel);
    }
}
