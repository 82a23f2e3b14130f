/*
 * Turns a ServiceEndpoint into a ServiceEndpointData struct and back for a thrift protocol. write
 * fills a new Device and Description from the endpoint's getters. read rebuilds the endpoint
 * through ServiceEndpointImpl.Builder.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperplay.ServiceEndpoint;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Carries a ServiceEndpoint over thrift as a ServiceEndpointData struct, its device and service
 * description holding the endpoint's values.
 */
public class ServiceEndpointImplSerializer {

    public void write(TProtocol oprot, ServiceEndpoint endpoint) throws TException {
        // Only uuid, friendly name, service id, access level, version and app data are written.
        // The channel ids are left unset, and extended info is not carried.
        ServiceEndpointData data = new ServiceEndpointData();
        data.device = new Device();
        data.device.setUuid(endpoint.getUuid());
        data.device.setFriendlyName(endpoint.getFriendlyName());
        data.serviceDescription = new Description();
        data.serviceDescription.setSid(endpoint.getServiceId());
        data.serviceDescription.setAccessLevel(endpoint.getAccessLevel());
        data.serviceDescription.setVersion(endpoint.getVersion());
        data.serviceDescription.setAppData(endpoint.getApplicationData());
        data.write(oprot);
    }

    public ServiceEndpoint read(TProtocol iprot) throws TException {
        ServiceEndpointData data = new ServiceEndpointData();
        data.read(iprot);
        // An endpoint read back has empty extended info, so it equals the written one only if that
        // one had none.
        return new ServiceEndpointImpl.Builder().fromDevice(data.getDevice())
                .fromDescription(data.getServiceDescription()).build();
    }
}
