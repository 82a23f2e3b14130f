package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform of this process (one process is one device), with its features looked up by class.
 */
public abstract class PlatformManager {

    private static volatile PlatformManager platform;

    protected final Map<Class<?>, Object> features = new ConcurrentHashMap<>();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the platform, or null when none is started
     */
    public static PlatformManager getPlatformManager() {
        return platform;
    }

    public static PlatformManager getPlatform() {
        return platform;
    }

    protected static void setPlatform(PlatformManager manager) {
        platform = manager;
    }

    public <F> F getFeature(Class<F> feature) {
        return feature.cast(features.get(feature));
    }

    public boolean isFeatureSupported(Class<?> feature) {
        return features.containsKey(feature);
    }

    public abstract Registrar.Iface getRegistrar();

    /**
     * @return the application id (package) of this process
     */
    public abstract String getAppId();

    public abstract TExternalCommunicationChannelFactory getExternalChannel(String channelId);

    /**
     * Registers a listener of the device's events: it is told of those of each
     * {@code platform.listener} interface that it implements.
     */
    public void registerListener(Object listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void deregisterListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * @return the registered listeners of the given kind
     */
    public <L> List<L> getListeners(Class<L> kind) {
        List<L> found = new ArrayList<>();
        for (Object listener : listeners) {
            if (kind.isInstance(listener)) {
                found.add(kind.cast(listener));
            }
        }
        return found;
    }
}
