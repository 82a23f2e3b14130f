/*
 * Thrift transport that reaches a peer over Wi-Fi Direct, found by its MAC address. open() first
 * makes sure a P2P group with the target exists: if the device is already connected it asks the
 * framework for connection info, otherwise it issues a connect. It then blocks on a ConnListener
 * until that listener's own callbacks or the factory's connected() broadcast mark it connected and
 * supply the peer's IP. Only then does it wrap a plain TSocket to that IP and port, and read,
 * write and flush delegate to it. close() closes the TSocket, removes the P2P group and
 * unregisters the listener from the factory.
 */
package com.amazon.whisperlink.port.android.transport;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TWFDSocket extends TTransport {
  private static final String TAG = "TWFDSocket";

  /**
   * Upper bound in milliseconds on how long open() waits for the P2P link to form; connectTimeout
   * only governs the later TCP connect.
   */
  private static final int CONNECT_TIMEOUT = 20 * 1000;

  private final int connectTimeout;
  private int port;
  private String macAddress = null;
  private int readTimeout;
  private WifiDirectConnectionManager mManager;
  private TWFDSocketFactory factory;
  private TWFDSocketFactory.ConnListener connectionListener;

  protected TSocket socket;

  /**
   * Leaves factory and mManager unset; only the five-argument constructor prepares the fields that
   * open() and tearDownSocket() read.
   */
  public TWFDSocket() throws TTransportException {
    super();
    connectTimeout = 0;
  }

  public TWFDSocket(String address, int port, TWFDSocketFactory factory, int connectTimeout,
      int readTimeout) throws TTransportException {
    super();
    this.port = port;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.macAddress = address;
    this.factory = factory;
    // The manager is fetched once here, so the factory must already have been initialized.
    this.mManager = factory.getCommunicationManager();

  }

  /**
   * Set the timeout for reading data from this socket.
   * 
   * @param timeout
   *          Timeout in milliseconds or zero for no timeout.
   */
  public void setReadTimeout(int timeout) {
    // Before open() there is no TSocket and the call has no effect; open() applies readTimeout
    // itself once the socket exists.
    if (socket != null) {
      socket.setTimeout(timeout);
    }
  }

  @Override
  public boolean isOpen() {
    return socket != null && socket.isOpen();
  }

  @Override
  public void close() {
    if (socket != null) {
      socket.close();
      socket = null;
    }
    // Group removal and listener unregistration run even when no TSocket was ever opened.
    tearDownSocket();
  }

  protected void tearDownSocket() {
    WifiP2pManager.Channel channel;

    WifiP2pManager.ActionListener actionListener;
    WifiP2pManager manager;
    // Channel and manager are read under the connection manager's lock, the same lock the
    // factory's start() and stop() hold.
    synchronized (mManager) {
      channel = mManager.getChannel();
      manager = mManager.getManager();
    }

    actionListener = new WifiP2pManager.ActionListener() {
      @Override
      public void onSuccess() {
        Log.debug(TAG, "removing group success");
      }

      @Override
      public void onFailure(int reason) {
        Log.debug(TAG, "removing group failed");
      }
    };
    manager.removeGroup(channel, actionListener);

    if (connectionListener != null) {
      factory.removeConnectedListenner(connectionListener);
    }
  }

  @Override
  public void open() throws TTransportException {
    String targetDevAddress;
    WifiP2pManager manager;
    WifiP2pManager.Channel channel;

    if (!mManager.isEnabled()) {
      throw new TTransportException("Wifi Direct is not enabled.");
    }

    // Registered before connect or requestConnectionInfo is issued, so a connected() broadcast
    // from the factory can already reach it.
    connectionListener = new TWFDSocketFactory.ConnListener(macAddress, factory.mManager);
    factory.addConnectedListener(connectionListener);

    synchronized (mManager) {
      channel = mManager.getChannel();
      manager = mManager.getManager();
    }

    if (mManager.isConnected()) {
      Log.debug(TAG, "is connected already");
      manager.requestConnectionInfo(channel, connectionListener);
    } else {
      Log.debug(TAG, "not conencted, need to make a connection");
      WifiP2pConfig config = WifiDirectConnectionManager.getConfig(macAddress);
      manager.connect(channel, config, connectionListener);
    }
    // The check and the wait share the listener's monitor, so a notifyAll that arrives in between
    // is not lost. A failure callback wakes the wait early; otherwise it lasts up to 20 seconds.
    synchronized (connectionListener) {
      if (!connectionListener.isConnected()) {
        try {
          connectionListener.wait(CONNECT_TIMEOUT);
        } catch (InterruptedException e) {
          // Ignore
          Log.error(TAG, "Interrupted waiting for connect", e);
        }
      }
    }
    // Timeout, interruption and reported failure all end here with the same exception.
    if (!connectionListener.isConnected()) {
      throw new TTransportException("Failed to connect to remote Wifi Direct device!");
    }

    targetDevAddress = connectionListener.getTargetIpAddr();
    Log.debug(TAG, "target Ip address to connect to=" + targetDevAddress);
    // If the listener is connected but holds no IP, no socket is created and open() returns
    // without error. Reads then return -1 and writes and flushes are dropped.
    if (!StringUtil.isEmpty(targetDevAddress)) {
      socket = new TSocket(targetDevAddress, port, connectTimeout);
    }
    if (socket != null) {
      socket.open();
      socket.setTimeout(readTimeout);
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    if (socket != null) {
      return socket.read(buf, off, len);
    }
    // Returned when no TSocket is open.
    return -1;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TTransportException {
    if (socket != null) {
      socket.write(buf, off, len);
    }
  }

  @Override
  public void flush() throws TTransportException {
    if (socket != null) {
      socket.flush();
    }
  }

}
