/*
 * Communication channel factory registered under the id "wfd". It hands out TWFDSocket transports
 * that target a route's hardware address, and it creates TCP server sockets on OS-chosen ports. It
 * reports those ports together with the p2p0 MAC as the local route. As a listener on a
 * WifiDirectConnectionManager, its connected() queries connection info and then group info, and it
 * resolves every pending ConnListener with either a peer IP or a failure. initialize() must run
 * first, because it creates the manager and the listener list that the other methods use.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TransportUtil;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TWFDSocketFactory implements TExternalCommunicationChannelFactory,
    WifiDirectConnectionManager.WFDListener {

  private static final String CONN_LISTENER = "_ConnListener";

  private static final String TAG = "TWFDSocketFactory";

  public static final String COMM_CHANNEL_ID = "wfd";

  public static final String P2P0_INTERFACE = "p2p0";
  public static final String P2P_P2P0_INTERFACE = "p2p-p2p0";

  private static final int PRIORITY = 2;
  private static final int RETRIES = 4;

  /**
   * Volatile so readers outside the manager's lock see the latest value; it makes start() a no-op
   * while already started.
   */
  private volatile boolean mSocketFactoryStarted = false;

  protected WifiDirectConnectionManager mManager;
  private TransportFeatures mFeatures;
  private PasswordProvider serverPasswordProvider;
  /**
   * Local route, built once by getLocalConnInfo() and then returned as cached.
   */
  private Route deviceAddress;
  /**
   * Stays -1 until the matching server transport has been created.
   */
  private int secureServerSocketPort = -1;
  private int serverSocketPort = -1;

  // A list of pending tcp connect requests and who they
  // need to contact
  protected List<ConnectedListener> connectedListeners;

  @Override
  public String getCommunicationChannelId() {
    return COMM_CHANNEL_ID;
  }

  @Override
  public TServerTransport getSecureServerTransport() throws TTransportException {
    // Reset first so a failed creation does not leave a stale port behind.
    secureServerSocketPort = -1;
    // Port 0 lets the OS pick a free port; the real port is read back on the next line.
    TServerSocket serverSocket = TransportUtil.getTCPServerSocket(0, 0, null, serverPasswordProvider);
    secureServerSocketPort = serverSocket.getServerSocket().getLocalPort();
    return serverSocket;
  }

  @Override
  public TServerTransport getServerTransport() throws TTransportException {
    serverSocketPort = -1;
    TServerSocket serverSocket = TransportUtil.getTCPServerSocket(0);
    serverSocketPort = serverSocket.getServerSocket().getLocalPort();
    return serverSocket;
  }

  @Override
  public SSLKeys getPublicKeys(TTransport transport) throws TTransportException {
    // Not supported by this transport.
    return null;
  }

  @Override
  public TTransport getSecureTransport(TransportOptions options) throws TTransportException {
    if (options != null && options.getConnInfo() != null) {
      // Secure and plain transports build the same TWFDSocket and differ only in which port of the
      // route they pass.
      return getSocket(options.getConnInfo(), options.getConnectTimeout(), options.getReadTimeout(), options.getConnInfo().getSecurePort());
    } else {
      throw new TTransportException("No transport options specified");
    }
  }

  @Override
  public TTransport getTransport(TransportOptions options) throws TTransportException {
    if (options != null && options.getConnInfo() != null) {
      return getSocket(options.getConnInfo(), options.getConnectTimeout(), options.getReadTimeout(), options.getConnInfo().getUnsecurePort());
    } else {
      throw new TTransportException("No transport options specified");
    }
  }

  private TWFDSocket getSocket(Route address, final int connTimeout, final int readTimeout, int port) throws TTransportException {
    Log.debug(TAG, "device route for socket=" + address);
    // Only the route's hardware address is used; the peer's IP is learned after the P2P link
    // forms.
    return new TWFDSocket(address.getHardwareAddr(), port, this, connTimeout, readTimeout);
  }

  @Override
  public boolean isAvailableOnSleep() {
    return false;
  }

  @Override
  public Route getLocalConnInfo() throws TTransportException {
    try {
      // Computed once, so the ports are captured at that moment. For example, if this runs before
      // getServerTransport(), the cached route keeps unsecure port -1 even after a server socket
      // is bound.
      if (deviceAddress == null) {
        String macAddr = null;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // The first p2p0 interface that yields a non-empty MAC wins.
        for (NetworkInterface intf : Collections.list(interfaces)) {
          String name = intf.getName();
          if (supportInterface(name)) {
            Log.debug(TAG, "interface name=" + name);
            macAddr = DeviceUtil.getMacAddress(intf.getHardwareAddress());
            if (!StringUtil.isEmpty(macAddr)) {
              break;
            }
          }
        }
        if (!StringUtil.isEmpty(macAddr)) {
          deviceAddress = RouteUtil.createRouteWithMacAddr(macAddr);
          deviceAddress.setSecurePort(secureServerSocketPort);
          deviceAddress.setUnsecurePort(serverSocketPort);
        }
      }
    } catch (Exception e) {
      // Any lookup error is only logged; the result is then null unless a route was cached
      // earlier.
      Log.error(TAG, "Can't find local address", e);
    }
    return deviceAddress;
  }

  public synchronized void addConnectedListener(ConnListener listener) {
    // Duplicates are detected through equals, which ConnListener does not override, so only the
    // same instance is skipped.
    if (listener != null && !connectedListeners.contains(listener)) {
      connectedListeners.add(listener);
    }
  }

  public synchronized void removeConnectedListenner(ConnListener listener) {
    connectedListeners.remove(listener);
  }

  @Override
  public synchronized void setEnabled(boolean enabled) {
    if (enabled) {
      start();
    } else {
      stop();
    }

  }

  /**
   * The contract through which the factory's connected() delivers results to waiting sockets.
   */
  private interface ConnectedListener {
    String getMacAddress();

    void connected(String targetIpaddr);

    void connectionFailed();

    public String getTargetIpAddr();
  }

  /**
   * Serves two paths: framework callbacks for the connect or requestConnectionInfo issued by
   * TWFDSocket, and broadcasts from the factory. Its monitor is what open() waits on, so each
   * state change is followed by notifyAll.
   */
  public static class ConnListener implements ConnectedListener, WifiP2pManager.ActionListener,
      WifiP2pManager.GroupInfoListener, WifiP2pManager.ConnectionInfoListener {
    private final String mTargetMacAddr;
    private boolean connected;
    private String mTargetIpAddr;
    private final WifiDirectConnectionManager manager;
    private String mGroupOwnerIpAddr;

    public ConnListener(String targetMacAddr, WifiDirectConnectionManager manager) {
      this.mTargetMacAddr = targetMacAddr;
      this.manager = manager;
      connected = false;
      mTargetIpAddr = null;
    }

    public synchronized boolean isConnected() {
      return connected;
    }

    @Override
    public synchronized void onSuccess() {
      // Success only means the framework accepted the request; the outcome arrives later, so the
      // waiter is not woken here.
      return;
    }

    @Override
    public synchronized void onFailure(int reason) {
      // Connect failed.
      connected = false;
      notifyAll();
    }

    @Override
    public synchronized void connected(String targetIpaddr) {
      mTargetIpAddr = targetIpaddr;
      connected = true;
      notifyAll();
    }

    @Override
    public synchronized void connectionFailed() {
      connected = false;
      notifyAll();
    }

    @Override
    public synchronized void onGroupInfoAvailable(WifiP2pGroup group) {
      Collection<WifiP2pDevice> list;
      // As group owner, the target must appear among the clients; its IP is then looked up from
      // its MAC, with RETRIES passed as the attempt count. notifyAll runs even when the target is
      // absent, so open() wakes and fails at once.
      if (group.isGroupOwner()) {
        Log.debug(TAG, "current device is group owner");
        list = group.getClientList();

        Iterator<WifiP2pDevice> itr = list.iterator();
        while (itr.hasNext()) {
          WifiP2pDevice device = itr.next();
          Log.debug(TAG, "device mac=" + device.deviceAddress);
          if (mTargetMacAddr.equals(device.deviceAddress)) {
            mTargetIpAddr = DeviceUtil.getWFDClientIpAddrFromMacAddr(mTargetMacAddr, RETRIES);
            Log.debug(TAG, "found target device=" + mTargetMacAddr + ", target ip address=" + mTargetIpAddr);
            connected = true;
            break;
          }
        }
        notifyAll();

      } else {
        Log.debug(TAG, "current device is not group owner, target mac="
            + mTargetMacAddr + ", group ownerMac="
            + group.getOwner().deviceAddress);
        // As a client, the only reachable peer is the owner, whose IP was stored by the preceding
        // connection-info callback. If the owner is not the target, nobody is woken and open()
        // keeps waiting.
        if (mTargetMacAddr.equals(group.getOwner().deviceAddress)) {
          Log.debug(TAG, "target mac is group owner mac=" + mTargetMacAddr);
          mTargetIpAddr = mGroupOwnerIpAddr;
          connected = true;
          notifyAll();
        }
      }
    }

    @Override
    public String getMacAddress() {
      return mTargetMacAddr;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
      Log.debug(TAG + CONN_LISTENER, "conenctionInfoAvailable: groupOwner="
          + info.groupOwnerAddress + "isOwner=" + info.isGroupOwner);
      WifiP2pManager.Channel channel;
      WifiP2pManager manager;
      // The manager's lock is taken and released before this listener's own lock, so the two locks
      // are never held together here.
      synchronized (this.manager) {
        manager = this.manager.getManager();
        channel = this.manager.getChannel();
      }

      synchronized (this) {
        if (info.groupFormed) {
          // Stored before requestGroupInfo, because the client branch of onGroupInfoAvailable
          // reads it.
          mGroupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
          manager.requestGroupInfo(channel, this);
        }
        else {
          connected = false;
          notifyAll();
        }
      }
    }

    @Override
    public String getTargetIpAddr() {
      return mTargetIpAddr;
    }

  }

  @Override
  public synchronized void connected(boolean connected, String ipAddress) {
    // With nothing pending, the framework queries are skipped. The arguments are never read; the
    // state is queried afresh.
    if (connectedListeners.size() == 0) {
      return;
    }
    WifiP2pManager manager;
    WifiP2pManager.Channel c;

    synchronized (mManager) {
      manager = mManager.getManager();
      c = mManager.getChannel();
    }

    final WifiP2pManager m = manager;
    final WifiP2pManager.Channel channel = c;

    // Resolution takes two asynchronous steps: connection info, then group info for the formed
    // group.
    WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
      @Override
      public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info.groupFormed) {
          final String groupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
          Log.debug(TAG, "group owner ip address=" + groupOwnerIpAddr);
          WifiP2pManager.GroupInfoListener groupInfoListener = new WifiP2pManager.GroupInfoListener() {
            public void onGroupInfoAvailable(WifiP2pGroup group) {
              // This device is a client, so only the owner can be reached. For example, with
              // listeners for A and B and owner A, A gets the owner's IP and B fails.
              if (!group.isGroupOwner()) {
                Log.debug(TAG, "current device is not group owner, group owner=" + group.getOwner().deviceAddress);

                String groupOwnerMac = group.getOwner().deviceAddress;
                // Taken because the listener list is changed by synchronized methods of this
                // factory.
                synchronized (TWFDSocketFactory.this) {
                  Iterator<ConnectedListener> itr = connectedListeners.iterator();
                  while (itr.hasNext()) {
                    ConnectedListener listener = itr.next();

                    if (!StringUtil.isEmpty(groupOwnerMac) && groupOwnerMac.equals(listener.getMacAddress())) {
                      listener.connected(groupOwnerIpAddr);
                    } else {
                      listener.connectionFailed();
                    }
                  }
                }

              } else {
                Log.debug(TAG, "current device is group owner");
                // This device is the owner: collect every client MAC to match against the pending
                // listeners.
                Collection<WifiP2pDevice> devices = group.getClientList();
                Iterator<WifiP2pDevice> itr = devices.iterator();
                Set<String> groupMemberMacs = new HashSet<String>();
                while (itr.hasNext()) {
                  WifiP2pDevice device = itr.next();
                  groupMemberMacs.add(device.deviceAddress);
                }
                Log.debug(TAG, "group members=" + groupMemberMacs);
                synchronized (TWFDSocketFactory.this) {
                  Iterator<ConnectedListener> listeners = connectedListeners.iterator();
                  while (listeners.hasNext()) {
                    ConnectedListener listener = listeners.next();

                    // Each listener whose MAC is a client gets that client's IP from a MAC lookup;
                    // every other listener fails.
                    if (!groupMemberMacs.isEmpty() && groupMemberMacs.contains(listener.getMacAddress())) {
                      listener.connected(DeviceUtil.getWFDClientIpAddrFromMacAddr(listener.getMacAddress(), RETRIES));
                    } else {
                      listener.connectionFailed();
                    }
                  }
                }
              }
            }
          };

          m.requestGroupInfo(channel, groupInfoListener);
        } else {
          // No group is formed, so every pending listener fails.
          synchronized (TWFDSocketFactory.this) {
            Iterator<ConnectedListener> itr = connectedListeners.iterator();
            while (itr.hasNext()) {
              ConnectedListener listener = itr.next();
              listener.connectionFailed();
            }
          }
        }
      }
    };
    m.requestConnectionInfo(channel, connectionInfoListener);

  }

  @Override
  public void deviceUpdated(WifiP2pDevice deviceInfo) {
    // do nothing
  }

  @Override
  public void initialize(Object contextO, PasswordProvider serverPasswordProvider) throws InstantiationException {
    Context context = (Context) contextO;
    // Creates the manager and registers this factory for its connection events; the listener list
    // is created on the next steps.
    mManager = new WifiDirectConnectionManager(context);
    mManager.addListener(this);
    connectedListeners = new ArrayList<ConnectedListener>();
    this.serverPasswordProvider = serverPasswordProvider;
  }

  @Override
  public void start() {
    synchronized (mManager) {
      // A second start() returns without restarting the manager.
      if (mSocketFactoryStarted) {
        return;
      }
      mManager.start();
      mSocketFactoryStarted = true;
      return;
    }
  }

  @Override
  public void stop() {
    synchronized (mManager) {
      // Called whether or not the factory was started, and it clears the flag so the next start()
      // runs again.
      mManager.stop();
      mSocketFactoryStarted = false;
      return;
    }
  }

  public WifiDirectConnectionManager getCommunicationManager() {
    return mManager;
  }

  @Override
  public boolean isChannelReady() {
    // Always reports not ready.
    return false;
  }

  @Override
  public void onNetworkConnected() {
    start();
  }

  @Override
  public void onNetworkDisconnected() {
    stop();
  }

  @Override
  public boolean isDiscoverable() {
    return true;
  }

  @Override
  public boolean supportInterface(String networkInterface) {
    if (StringUtil.isEmpty(networkInterface)) {
      return false;
    }
    // Matches only "p2p0", ignoring case; names such as "p2p-p2p0" are rejected.
    return networkInterface.equalsIgnoreCase(P2P0_INTERFACE);
  }

  @Override
  public void peersAvailable(WifiP2pDeviceList peers) {

  }

  @Override
  public TransportFeatures getTransportFeatures() {
    // Created lazily with priority 2; compareTo orders factories by these features.
    if (mFeatures == null) {
      mFeatures = new TransportFeatures();
      mFeatures.setPriority(PRIORITY);
    }
    return mFeatures;
  }

  @Override
  public int compareTo(TCommunicationChannelFactory o) {
    return getTransportFeatures().compareTo(o.getTransportFeatures());
  }

  @Override
  public Route parseRoute(String route) throws TTransportException {
    throw new TTransportException("Operation not yet implemented");
  }

  @Override
  public String getLocalTransportConnInfo(TTransport transport) throws TTransportException {
    throw new TTransportException("Operation not yet implemented");
  }
}
