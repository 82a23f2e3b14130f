package com.amazon.whisperlink.platform.listener;

/** Told by the platform when a network is connected or lost. */
public interface NetworkStateListener {
    void onNetworkConnected(String networkId);

    void onNetworkDisconnected(String networkId);
}
