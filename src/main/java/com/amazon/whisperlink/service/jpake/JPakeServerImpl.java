/*
 * Serves the server side of the key exchange. start makes a JPakeService with the listener, pin
 * and device id, wraps it in the default WhisperLink server and starts that server. getKey asks
 * the service for the derived key and needs start to have been called first. stop shuts down both
 * the server and the service.
 */
package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeException;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeListener;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeServer;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;

/**
 * Server side implementation of the JPake key exchange.
 */

public class JPakeServerImpl implements SecureKeyExchangeServer {
    private static final String TAG = "JPakeServer";

    private WPServer jpakeServer;
    private JPakeService service;
    private String serverId;

    @Override
    public void start(SecureKeyExchangeListener listener, String pin, String serverDeviceId)
            throws SecureKeyExchangeException {
        try {

            this.serverId = serverDeviceId;

            Log.debug(TAG, "start " + serverId);

            service = new JPakeService();
            service.start(listener, pin, serverId);

            // The service is started with the pin before the server is created and begins serving
            // it.
            jpakeServer = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{service});
            jpakeServer.start();

        } catch (TException e) {
            Log.error(TAG, "Failed to start jpake server.", e);
            throw new SecureKeyExchangeException("Failed to start jpake server.", e);
        } catch (JPakeException e) {
            Log.error(TAG, "Failed to start jpake server.", e);
            throw new SecureKeyExchangeException("Failed to start jpake server.", e);
        }
    }

    @Override
    public String getKey() throws SecureKeyExchangeException {
        // service is assigned only in start, so before that there is no key to return.
        if (service == null) {
            throw new SecureKeyExchangeException("Call out of order. Call start() first.");
        }
        try {
            return service.getKey();
        } catch (JPakeException e) {
            throw new SecureKeyExchangeException("JPakeServer getKey Failed.", e);
        }
    }

    @Override
    public void stop() {
        // Does nothing unless both were created; if creating the server failed in start,
        // jpakeServer is still null and stop is skipped.
        if (service != null && jpakeServer != null) {
            Log.debug(TAG, "stop " + serverId);
            jpakeServer.stop();
            service.stop();
        }
    }
}
