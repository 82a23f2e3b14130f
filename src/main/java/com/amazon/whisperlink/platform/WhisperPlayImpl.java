package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.hosting.ServiceHosting;

/**
 * The app's entry to hosting and discovering services: starts the platform and the service
 * discovery on it. Ready once the discovery's callback is up.
 */
public class WhisperPlayImpl {
    private static final String TAG = "WhisperPlayImpl";
    private static WhisperPlayImpl instance;

    private final ServiceDiscoveryImpl serviceDiscovery = new ServiceDiscoveryImpl(this);
    private final ServiceHostingImpl serviceHosting = new ServiceHostingImpl();
    private volatile boolean ready;

    private WhisperPlayImpl() {
    }

    /**
     * Starts the platform and then the service discovery; a second call returns the same object.
     */
    public static synchronized WhisperPlayImpl start(Context context) {
        if (instance == null) {
            PlatformCoreManager.start(context);
            instance = new WhisperPlayImpl();
            instance.serviceDiscovery.onPlatformReady();
        }
        return instance;
    }

    /**
     * Shuts the service discovery down, then stops the platform.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.serviceDiscovery.shutDown();
            instance.ready = false;
            instance = null;
            PlatformCoreManager.stop();
        }
    }

    public ServiceDiscovery getServiceDiscovery() {
        return serviceDiscovery;
    }

    public ServiceHosting getServiceHosting() {
        return serviceHosting;
    }

    public boolean isReady() {
        return ready;
    }

    void onServiceDiscoveryReady() {
        Log.debug(TAG, "service discovery ready");
        ready = true;
    }
}
