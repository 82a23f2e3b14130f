/*
 * Host stand-in: a Robolectric shadow of android.net.wifi.p2p.WifiP2pManager that acts as the
 * Wi-Fi Direct radio, which this machine does not have. One peer device may be in range: the radio
 * keeps the local DNS-SD services it is given, answers service discovery with the TXT records of
 * the peer's services, lists the peer, and on connect forms a group owned by the peer whose owner
 * address is loopback, sending the broadcasts a real radio sends (state, peers, connection).
 */
package com.amazon.whisperlink.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pManager {
    private static final Object RADIO = new Object();

    private static boolean enabled = true;
    private static Context context;
    private static WifiP2pDevice peer;
    private static final List<String[]> peerServices = new ArrayList<String[]>();
    private static final List<Map<String, String>> peerTxtRecords = new ArrayList<Map<String, String>>();
    private static final List<WifiP2pServiceInfo> localServices = new ArrayList<WifiP2pServiceInfo>();
    private static final Map<Channel, ChannelState> channels = new HashMap<Channel, ChannelState>();
    private static WifiP2pGroup group;

    @RealObject
    private WifiP2pManager realManager;

    private static class ChannelState {
        Handler handler;
        WifiP2pManager.DnsSdServiceResponseListener serviceListener;
        WifiP2pManager.DnsSdTxtRecordListener txtListener;
        Set<WifiP2pServiceRequest> requests = new HashSet<WifiP2pServiceRequest>();
    }

    /** The peer device in range, or null when it leaves. */
    public static void setPeer(WifiP2pDevice device) {
        synchronized (RADIO) {
            peer = device;
        }
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers()), false);
    }

    /** A DNS-SD service the peer advertises, as instance name, type (e.g. "_x._tcp") and TXT. */
    public static void addPeerService(String instanceName, String serviceType, Map<String, String> txt) {
        synchronized (RADIO) {
            peerServices.add(new String[] {instanceName, serviceType});
            peerTxtRecords.add(txt);
        }
    }

    public static List<WifiP2pServiceInfo> getLocalServices() {
        synchronized (RADIO) {
            return new ArrayList<WifiP2pServiceInfo>(localServices);
        }
    }

    /** Turns Wi-Fi Direct on or off; a real radio then sends the sticky state broadcast. */
    public static void setEnabled(boolean on) {
        synchronized (RADIO) {
            enabled = on;
            if (!on) {
                group = null;
            }
        }
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_STATE, on ? WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        : WifiP2pManager.WIFI_P2P_STATE_DISABLED), true);
    }

    @Resetter
    public static void reset() {
        synchronized (RADIO) {
            enabled = true;
            context = null;
            peer = null;
            peerServices.clear();
            peerTxtRecords.clear();
            localServices.clear();
            channels.clear();
            group = null;
        }
    }

    @Implementation
    protected Channel initialize(Context ctx, Looper looper, WifiP2pManager.ChannelListener listener) {
        Channel channel = new Channel(ctx, looper, listener, null, realManager);
        ChannelState state = new ChannelState();
        state.handler = new Handler(looper);
        synchronized (RADIO) {
            context = ctx.getApplicationContext();
            channels.put(channel, state);
        }
        setEnabled(enabled);
        return channel;
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        synchronized (RADIO) {
            state(c).serviceListener = servListener;
            state(c).txtListener = txtListener;
        }
    }

    @Implementation
    protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
        synchronized (RADIO) {
            localServices.add(info);
        }
        answer(c, listener, true);
    }

    @Implementation
    protected void removeLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
        boolean removed;
        synchronized (RADIO) {
            removed = localServices.remove(info);
        }
        answer(c, listener, removed);
    }

    @Implementation
    protected void clearLocalServices(Channel c, ActionListener listener) {
        synchronized (RADIO) {
            localServices.clear();
        }
        answer(c, listener, true);
    }

    @Implementation
    protected void addServiceRequest(Channel c, WifiP2pServiceRequest req, ActionListener listener) {
        synchronized (RADIO) {
            state(c).requests.add(req);
        }
        answer(c, listener, true);
    }

    @Implementation
    protected void removeServiceRequest(Channel c, WifiP2pServiceRequest req, ActionListener listener) {
        boolean removed;
        synchronized (RADIO) {
            removed = state(c).requests.remove(req);
        }
        answer(c, listener, removed);
    }

    @Implementation
    protected void clearServiceRequests(Channel c, ActionListener listener) {
        synchronized (RADIO) {
            state(c).requests.clear();
        }
        answer(c, listener, true);
    }

    /** Answers each request of the channel with the peer's services, as a real peer would. */
    @Implementation
    protected void discoverServices(Channel c, ActionListener listener) {
        final ChannelState state;
        final WifiP2pDevice device;
        final List<String[]> services;
        final List<Map<String, String>> txts;
        synchronized (RADIO) {
            state = state(c);
            device = peer;
            services = new ArrayList<String[]>(peerServices);
            txts = new ArrayList<Map<String, String>>(peerTxtRecords);
            if (state.requests.isEmpty()) {
                post(c, listener, WifiP2pManager.NO_SERVICE_REQUESTS);
                return;
            }
        }
        answer(c, listener, true);
        if (device == null) {
            return;
        }
        // A real radio returns only services that match the channel's requests. This stub answers
        // any non-empty set of requests with every peer service.
        for (int i = 0; i < services.size(); i++) {
            final String[] service = services.get(i);
            final Map<String, String> txt = txts.get(i);
            state.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state.serviceListener != null) {
                        state.serviceListener.onDnsSdServiceAvailable(service[0], service[1] + ".local.", device);
                    }
                    if (state.txtListener != null) {
                        state.txtListener.onDnsSdTxtRecordAvailable(service[0] + "." + service[1] + ".local.",
                                txt, device);
                    }
                }
            });
        }
    }

    @Implementation
    protected void requestPeers(Channel c, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = peers();
        handler(c).post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    /** Connecting to the peer forms a group that the peer owns, at the loopback address. */
    @Implementation
    protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
        synchronized (RADIO) {
            if (!enabled || peer == null || !peer.deviceAddress.equals(config.deviceAddress)) {
                post(c, listener, WifiP2pManager.ERROR);
                return;
            }
            // Whatever group owner intent the config asks for, the peer always owns the group here
            // and this device never does. A real radio negotiates ownership.
            group = new WifiP2pGroup();
            group.setOwner(new WifiP2pDevice(peer));
            group.setIsGroupOwner(false);
        }
        answer(c, listener, true);
        sendConnectionChanged();
    }

    @Implementation
    protected void removeGroup(Channel c, ActionListener listener) {
        boolean removed;
        synchronized (RADIO) {
            removed = group != null;
            group = null;
        }
        answer(c, listener, removed);
        if (removed) {
            sendConnectionChanged();
        }
    }

    @Implementation
    protected void requestConnectionInfo(Channel c, final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = connectionInfo();
        handler(c).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    protected void requestGroupInfo(Channel c, final WifiP2pManager.GroupInfoListener listener) {
        final WifiP2pGroup current;
        synchronized (RADIO) {
            current = group == null ? null : new WifiP2pGroup(group);
        }
        handler(c).post(new Runnable() {
            @Override
            public void run() {
                listener.onGroupInfoAvailable(current);
            }
        });
    }

    private static ChannelState state(Channel c) {
        return channels.get(c);
    }

    private static Handler handler(Channel c) {
        synchronized (RADIO) {
            return state(c).handler;
        }
    }

    private static WifiP2pDeviceList peers() {
        ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
        synchronized (RADIO) {
            if (peer != null) {
                list.add(new WifiP2pDevice(peer));
            }
        }
        return new WifiP2pDeviceList(list);
    }

    private static WifiP2pInfo connectionInfo() {
        WifiP2pInfo info = new WifiP2pInfo();
        synchronized (RADIO) {
            if (group != null) {
                info.groupFormed = true;
                info.isGroupOwner = false;
                // A real group owner has its own address on the Wi-Fi Direct interface. This stub
                // gives loopback, so connections to the owner reach this machine.
                info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            }
        }
        return info;
    }

    private static void sendConnectionChanged() {
        WifiP2pInfo info = connectionInfo();
        NetworkInfo network = ShadowNetworkInfo.newInstance(info.groupFormed ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                info.groupFormed ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network);
        synchronized (RADIO) {
            if (group != null) {
                intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, new WifiP2pGroup(group));
            }
        }
        send(intent, true);
    }

    private static void send(Intent intent, boolean sticky) {
        Context ctx;
        synchronized (RADIO) {
            ctx = context;
        }
        // A real device sends these broadcasts whether or not the app has called initialize. This
        // stub drops them until a channel supplies a context.
        if (ctx == null) {
            return;
        }
        if (sticky) {
            ctx.sendStickyBroadcast(intent);
        } else {
            ctx.sendBroadcast(intent);
        }
    }

    private static void answer(Channel c, ActionListener listener, boolean success) {
        boolean on;
        synchronized (RADIO) {
            on = enabled;
        }
        post(c, listener, !on ? WifiP2pManager.BUSY : success ? -1 : WifiP2pManager.ERROR);
    }

    private static void post(Channel c, final ActionListener listener, final int reason) {
        if (listener == null) {
            return;
        }
        handler(c).post(new Runnable() {
            @Override
            public void run() {
                if (reason < 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(reason);
                }
            }
        });
    }
}
