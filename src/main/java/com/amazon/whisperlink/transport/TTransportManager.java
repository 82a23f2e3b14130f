package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Picks the channel for a connection to a service: the internal channel for a service of this
 * device, else the first external channel (by priority) that the target device has a route for.
 * A service whose security asks for encryption is reached over the secure transport.
 */
public class TTransportManager {
    private static final TTransportManager INSTANCE = new TTransportManager();

    public static TTransportManager getTransportManager() {
        return INSTANCE;
    }

    /**
     * @param device null for this device
     * @param timeout read timeout in milliseconds, 0 (or less) for none
     */
    public TWhisperLinkTransport getTransport(Device device, Description description, int timeout)
            throws TTransportException {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        if (platform == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Platform not started");
        }
        timeout = Math.max(timeout, 0);
        boolean secure = (description.security & Security.EXTERNAL_ENCRYPTION.getValue()) != 0;
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            TInternalCommunicationChannelFactory internal = platform.getInternalChannel();
            TTransport transport = secure ? internal.getSecureTransport(description.sid, timeout)
                    : internal.getTransport(description.sid, timeout);
            return new TWhisperLinkTransport(transport, internal.getCommunicationChannelId(), null);
        }
        for (TExternalCommunicationChannelFactory channel : platform.getExternalChannels()) {
            String id = channel.getCommunicationChannelId();
            Route route = device.getRoutes() == null ? null : device.getRoutes().get(id);
            if (route != null) {
                TransportOptions options = new TransportOptions(route, timeout, timeout);
                TTransport transport = secure ? channel.getSecureTransport(options) : channel.getTransport(options);
                return new TWhisperLinkTransport(transport, id, description.sid);
            }
        }
        throw new TTransportException(TTransportException.NOT_OPEN,
                "No route to " + WhisperLinkUtil.printDeviceUuid(device));
    }

    /**
     * A transport, not yet open, to a callback; the protocol is chosen by the caller.
     */
    public TTransport getTransport(DeviceCallback callback, int timeout, String protocol) throws TTransportException {
        return getTransport(callback.getDevice(), callback.getCallbackService(), timeout);
    }
}
