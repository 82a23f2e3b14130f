package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A processor that the server registers with the registrar as a service.
 */
public interface WPService extends WPProcessor {

    void register(Registrar.Iface registrarClient, List<String> ipAddresses) throws TException;
}
