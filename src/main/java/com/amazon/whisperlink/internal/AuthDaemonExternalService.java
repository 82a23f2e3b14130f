/*
 * Exposes the externally reachable authentication service. A fixed description advertises it under
 * the "amzn.auth.ex" id, open to every access level, with external encryption, device connection
 * info required, and version 5 as both the current and minimum version. The Thrift processor built
 * here sends authDevice calls back to this object. That method hands them to the shared
 * AuthenticationData together with the transport the call arrived on.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

public class AuthDaemonExternalService extends DefaultSystemService implements
        AuthDaemonExternal.Iface {
    /**
     * Passed unchanged as the wait argument of every authorize call made by authDevice.
     */
    public static final long WAIT_TIME = 0L;
    public static final Description SERVICE_DESCRIPTION = new Description();
    /**
     * Set once by the constructor; authDevice forwards every request to it.
     */
    AuthenticationData authData;

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.ex";
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.ALL.getValue();
        SERVICE_DESCRIPTION.security = Security.EXTERNAL_ENCRYPTION.getValue();
        SERVICE_DESCRIPTION.flags = Flags.REQUIRE_DEVICE_CONN_INFO.getValue();
        // Setting both the version and the minimum supported version to 5 advertises no older
        // supported version.
        SERVICE_DESCRIPTION.setVersion((short) 5);
        SERVICE_DESCRIPTION.setMinSupportedVersion((short) 5);
    }

    public AuthDaemonExternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    @Override
    public TProcessor createProcessor() {
        return new AuthDaemonExternal.Processor<AuthDaemonExternalService>(
                this);
    }

    @Override
    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public ReturnAuthParameters authDevice(AuthParameters params,
            Device sendingDevice) throws TException, AuthorizationException,
            EncryptionException {
        // The transport of the call being served is read from the server, because authorize needs
        // the connection the request came in on.
        TTransport transport = WPServer.getCurrentTransport();
        if (transport instanceof TWpObjectCacheTransport) {
            // authDevice must not be reached through the in-process transport
            throw new TException(
                    "Should not be calling authorizeDevice internally!");
        } else {
            // Any transport other than the in-process cache one is passed on as a
            // TWhisperLinkTransport, together with the received parameters and the sending device.
            return authData.authorize(params, sendingDevice, WAIT_TIME,
                    (TWhisperLinkTransport) transport);
        }
    }
}
