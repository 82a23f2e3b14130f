/*
 * Receives endpoint discovery callbacks over Thrift and hands each one, unchanged, to the
 * ServiceDiscoveryImpl it was built with. createProcessor binds the generated processor to this
 * object, and server start is reported to the same owner through onCBStart.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.EndpointDiscoveryCallback;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.DefaultCallback;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * The callback that ServiceDiscoveryImpl hosts: hears the platform's endpoint discovery.
 */
class ServiceDiscoveryCB extends DefaultCallback implements EndpointDiscoveryCallback.Iface {
    /**
     * The single receiver of every forwarded call; set once at construction.
     */
    private final ServiceDiscoveryImpl serviceDiscovery;

    ServiceDiscoveryCB(ServiceDiscoveryImpl serviceDiscovery) {
        this.serviceDiscovery = serviceDiscovery;
    }

    @Override
    public void servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> endpoints) throws TException {
        serviceDiscovery.servicesUpdate(filter, endpoints);
    }

    @Override
    public void refreshComplete(Map<String, String> filter) throws TException {
        serviceDiscovery.refreshComplete(filter);
    }

    @Override
    public void onServerStart() {
        serviceDiscovery.onCBStart();
    }

    @Override
    public TProcessor createProcessor() {
        return new EndpointDiscoveryCallback.Processor<EndpointDiscoveryCallback.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
