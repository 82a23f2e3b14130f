/*
 * Passes the device's system broadcasts on to the platform's listeners. register subscribes this
 * receiver to four actions: time set, screen off, screen on and connectivity change. onReceive
 * sorts each broadcast by its action and calls every listener of the matching type, which it asks
 * the PlatformManager for on each event. The registered flag pairs register with unregister, so
 * unregister does nothing unless a register came first.
 */
package com.amazon.whisperlink.core.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.DeviceStateListener;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.util.Log;

/**
 * Tells the platform's listeners of the device's events: clock set, network connected or lost,
 * screen off (sleep) and on (wake up).
 */
class PlatformEventReceiver extends BroadcastReceiver {
    private static final String TAG = "PlatformEventReceiver";

    private final PlatformManager platform;

    /**
     * Set by register and cleared by unregister. Android throws IllegalArgumentException when a
     * receiver that is not registered is unregistered, so a second or early unregister must be a
     * no-op.
     */
    private boolean registered;

    PlatformEventReceiver(PlatformManager platform) {
        this.platform = platform;
    }

    void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 the receiver takes an export flag; RECEIVER_NOT_EXPORTED stops other
        // apps from sending it these actions, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registered = true;
    }

    void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.debug(TAG, "Device event :" + action);
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            for (TimeChangeEventListener listener : platform.getListeners(TimeChangeEventListener.class)) {
                listener.handleSystemTimeChange();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            for (DeviceStateListener listener : platform.getListeners(DeviceStateListener.class)) {
                // The action is the same for the whole loop, so every DeviceStateListener gets the
                // same call: onSleep for screen off, onWakeUp for screen on.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onSleep();
                } else {
                    listener.onWakeUp();
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Without a NetworkInfo extra the network id is null, and the connected state comes
            // from EXTRA_NO_CONNECTIVITY instead. That extra defaults to false, so a broadcast
            // carrying neither extra counts as connected and listeners get
            // onNetworkConnected(null).
            String networkId = info == null ? null : info.getTypeName();
            boolean connected = info != null ? info.isConnected()
                    : !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            for (NetworkStateListener listener : platform.getListeners(NetworkStateListener.class)) {
                if (connected) {
                    listener.onNetworkConnected(networkId);
                } else {
                    listener.onNetworkDisconnected(networkId);
                }
            }
        }
    }
}
