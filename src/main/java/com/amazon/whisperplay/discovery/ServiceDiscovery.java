package com.amazon.whisperplay.discovery;

import com.amazon.whisperplay.ServiceEndpoint;

import java.util.List;

/**
 * Finds the services that match a filter, on this device and the devices it knows.
 */
public interface ServiceDiscovery {

    /**
     * Starts delivering the endpoints matching the filter to the listener.
     *
     * @exception IllegalArgumentException
     *                if listener or filter is null, or the listener is already added
     */
    void addListener(DiscoveryListener listener, Filter filter);

    void removeListener(DiscoveryListener listener);

    /**
     * Runs the timed search of the listener's filter again; nothing for a continuous filter.
     */
    void refresh(DiscoveryListener listener);

    interface DiscoveryListener {

        /**
         * @param endpoints
         *            all the endpoints matching the filter now
         */
        void servicesAvailable(List<ServiceEndpoint> endpoints);

        /**
         * The timed search of the filter has ended.
         */
        void refreshComplete();
    }
}
