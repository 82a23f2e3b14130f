package com.amazon.whisperplay.hosting;

import com.amazon.whisperplay.ServiceEndpoint;

/**
 * Hosts an implementation of a Java interface as a service of this device.
 */
public interface ServiceHosting {

    /**
     * Hosts a service already declared with the registrar.
     *
     * @exception IllegalArgumentException
     *                if serviceId is not declared for this device
     */
    <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> iface, T impl);

    <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> iface, T impl, ServiceListener listener);

    /**
     * Hosts a service; with no service identifier it is hosted as a callback and the registrar
     * gives its id.
     */
    <T> ServiceEndpoint hostService(ServiceDescription desc, Class<T> iface, T impl);

    <T> ServiceEndpoint hostService(ServiceDescription desc, Class<T> iface, T impl, ServiceListener listener);

    void stopService(ServiceEndpoint endpoint);

    void stopService(String serviceId);
}
