/*
 * Exposes the local-only authentication service under the "amzn.auth.in" id. Its methods issue
 * tokens, check and revoke them, and list current authorization levels, each by delegating to the
 * shared AuthenticationData. Token requests also carry an application id taken from the transport
 * of the call being served, so each token is requested on behalf of the calling application.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

public class AuthDaemonInternalService extends DefaultSystemService implements
        AuthDaemonInternal.Iface {

    public static final Description SERVICE_DESCRIPTION = new Description();
    /**
     * Set by the constructor; every Iface method here forwards to it.
     */
    AuthenticationData authData;

    static {
        SERVICE_DESCRIPTION.sid = "amzn.auth.in";
        // Only the id and access level are set here; the description's other fields keep their
        // defaults, unlike the external service's description.
        SERVICE_DESCRIPTION.accessLevel = AccessLevel.LOCAL.getValue();
    }

    public AuthDaemonInternalService(AuthenticationData authData) {
        this.authData = authData;
    }

    @Override
    public TProcessor createProcessor() {
        return new AuthDaemonInternal.Processor<AuthDaemonInternalService>(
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
    public AuthToken getToken(Description servInfo, Device devInfo,
            boolean forServer) throws TException, AuthorizationException {
        // The application id is resolved for the current call before delegating, so the token is
        // requested for the caller's app, not simply for this process.
        return authData.getTokenForDevice(servInfo, devInfo, forServer,
                getApplicationId());
    }
    
    @Override
    public AuthToken getTokenForInternalRoute(Description servInfo)
            throws TException, AuthorizationException {
        // Same app id resolution as getToken, but the request is keyed only by the service
        // description, with no device.
        return authData.getTokenForInternalRoute(servInfo, getApplicationId());
        
    }

    @Override
    public AuthResult checkToken(AuthToken token, String objectId,
            String functionName, int argsHash) throws TException {
        return authData.checkToken(token, objectId, functionName, argsHash);
    }

    @Override
    public boolean revokeToken(String token_id) throws TException {
        return authData.revokeToken(token_id);
    }

    @Override
    public Map<String, Integer> getCurrentAuths() throws TException {
        return authData.getCurrentLevels();
    }

    /**
     * Resolves the app id in three cases. A WhisperLink transport gives the peer's app id. No
     * transport, or the in-process cache transport, is treated as local, so the platform's own app
     * id is used. Any other transport leaves the value null, and it is passed on to
     * AuthenticationData as is.
     */
    private String getApplicationId() {
        String applicationId = null;
        TTransport transport = WPServer.getCurrentTransport();

        if (transport instanceof TWhisperLinkTransport) {
            applicationId = ((TWhisperLinkTransport) transport)
                    .getPeerAppId();
        } else if (transport == null || transport instanceof TWpObjectCacheTransport) {
            applicationId = PlatformCoreManager.getPlatform()
                    .getAppId();
        }
        return applicationId;
    }
}
