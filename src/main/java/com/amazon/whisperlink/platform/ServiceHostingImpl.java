/*
 * Hosts a caller-supplied implementation of an interface on its own WPServer and returns a
 * ServiceEndpoint describing it. Each hosting call wraps the implementation in an adapter, builds
 * a server around that single processor, starts it, and records the server under the adapter's
 * service id in sidsToServers. A ServiceAdapter is used for declared services, whose description
 * is looked up in the registrar, and for descriptions that carry a service id; a CallbackAdapter
 * is used when the description has no id. stopService later finds the server by that id and stops
 * it. The adapters give the server its Thrift processor, description and device, and pass server
 * start and stop on to the optional ServiceListener.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.impl.ServiceEndpointImplSerializer;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.thrift.TProcessorImpl;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.hosting.ServiceDescription;
import com.amazon.whisperplay.hosting.ServiceHosting;
import com.amazon.whisperplay.hosting.ServiceListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class ServiceHostingImpl implements ServiceHosting {
    private static final String TAG = "ServiceHosting";
    /**
     * Every hosted service gets its own server, so this limit applies per service, not to the
     * whole class.
     */
    private static final int DEFAULT_MAX_THREADS = 10;
    /**
     * Written only after a server starts successfully and read by stopService; hosting a second
     * service under the same id replaces the entry, after which the earlier server cannot be
     * stopped through stopService(String).
     */
    private Map<String, WPServer> sidsToServers = new HashMap<>();

    public ServiceHostingImpl() {
    }

    /**
     * Turns a start failure into false so that hostServiceInternal can return null instead of
     * passing the TException on.
     */
    private boolean startServer(WPServer server) {
        try {
            server.start();
            return true;
        } catch (TException e) {
            Log.error(TAG, "Couldn't start WPServer", e);
            return false;
        }
    }

    private WPServer buildServer(WPProcessor processor) {
        // Each server carries exactly one processor, the adapter itself.
        List<WPProcessor> processors = Collections.singletonList(processor);
        return new WPServer(new WPServer.Args(processors).maxWorkerThreads(DEFAULT_MAX_THREADS));
    }

    public <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> iface, T impl) {
        return this.hostDeclaredService(serviceId, iface, impl, null);
    }

    /**
     * The service id must already be registered for the local device; if it is not, the
     * ServiceAdapter constructor throws IllegalArgumentException and it propagates out of this
     * method.
     */
    public <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> iface, T impl, ServiceListener listener) {
        return this.hostServiceInternal(new ServiceAdapter<>(serviceId, iface, impl, listener));
    }

    public <T> ServiceEndpoint hostService(ServiceDescription desc, Class<T> iface, T impl) {
        return this.hostService(desc, iface, impl, null);
    }

    /**
     * An advertised description maps to access level ALL and any other to HIDDEN; app data and
     * version are copied only when non-null, so unset fields stay unset in the Description.
     */
    public <T> ServiceEndpoint hostService(ServiceDescription desc, Class<T> iface, T impl, ServiceListener listener) {
        Description description = new Description();
        description.setSid(desc.serviceIdentifier);
        if (desc.isAdvertised) {
            description.setAccessLevel(AccessLevel.ALL.getValue());
        } else {
            description.setAccessLevel(AccessLevel.HIDDEN.getValue());
        }

        if (desc.applicationData != null) {
            description.setAppData(desc.applicationData);
        }

        if (desc.version != null) {
            description.setVersion(desc.version);
        }

        // Without a service id the implementation is hosted as a callback
        WPProcessorAdapter adapter;
        if (desc.serviceIdentifier == null) {
            adapter = new CallbackAdapter<>(description, iface, impl, listener);
        } else {
            adapter = new ServiceAdapter<>(description, iface, impl, listener);
        }

        return this.hostServiceInternal(adapter);
    }

    /**
     * The sid and device are read only after the server has started; for a CallbackAdapter both
     * come from the state set by handleCallbackRegistered, so that must have run by then, or
     * getDevice fails on a null callback.
     */
    private ServiceEndpoint hostServiceInternal(WPProcessorAdapter adapter) {
        WPServer server = this.buildServer(adapter);
        if (this.startServer(server)) {
            String sid = adapter.getDescription().getSid();
            this.sidsToServers.put(sid, server);
            Log.info(TAG, "hosting service id: " + sid);
            ServiceEndpointImpl.Builder builder = new ServiceEndpointImpl.Builder();
            builder.fromDevice(adapter.getDevice());
            builder.fromDescription(adapter.getDescription());
            return builder.build();
        } else {
            Log.info(TAG, "unable to host service id: " + adapter.getDescription().getSid());
            // Callers see a start failure only as a null endpoint; the reason is in the log.
            return null;
        }
    }

    /**
     * A null endpoint is only logged, and nothing is stopped.
     */
    public void stopService(ServiceEndpoint endpoint) {
        if (endpoint != null) {
            this.stopService(endpoint.getServiceId());
        } else {
            Log.warning(TAG, "tried to stop a null callbackEndpoint");
        }

    }

    /**
     * The map entry is not removed, so stopping the same id again calls stop on the same server
     * once more.
     */
    public void stopService(String sid) {
        WPServer server = this.sidsToServers.get(sid);
        if (server != null) {
            server.stop();
        } else {
            Log.warning(TAG, "tried to stop service id " + sid + " but couldn't find a matching service!");
        }

    }

    /**
     * Holds what WPServer asks a processor for; each subclass fills the four public fields in its
     * constructor.
     */
    private abstract class WPProcessorAdapter implements WPProcessor {
        public TProcessor thriftProcessor;
        public Description serviceDescription;
        public Object impl;
        public ServiceListener listener;

        private WPProcessorAdapter() {
        }

        public TProcessor createProcessor() {
            return this.thriftProcessor;
        }

        public Object getProcessorImpl() {
            return this.impl;
        }

        /**
         * Returns a new Description built from the stored one, not the stored instance itself.
         */
        public Description getDescription() {
            return new Description(this.serviceDescription);
        }

        /**
         * Start and stop notifications reach the listener only when one was given; the shorter
         * hosting overloads pass null.
         */
        public void onServerStart() {
            if (this.listener != null) {
                this.listener.serviceStarted();
            }

        }

        public void onServerStop() {
            if (this.listener != null) {
                this.listener.serviceStopped();
            }

        }

        public WPProcessor.TransportPermission allowTransport(TInternalCommunicationChannelFactory channelFactory) {
            return TransportPermission.DEFAULT;
        }

        public int getConnectionTimeout() {
            return 0;
        }

        public abstract Device getDevice();

        public final String getDataPath(String name) {
            return null;
        }

        public final void initialize() {
        }

        public final boolean isDataProvider() {
            return false;
        }
    }

    /**
     * Serves under the local device, whose identity is captured once when the adapter is built.
     */
    private class ServiceAdapter<T> extends WPProcessorAdapter implements WPService {
        private Device localDevice;

        /**
         * Fails fast with IllegalArgumentException when the registrar has no description with this
         * id for the local device, so no processor is created.
         */
        public ServiceAdapter(String serviceId, Class<T> iface, T impl, ServiceListener listener) {
            super();
            this.localDevice = WhisperLinkUtil.getLocalDevice(false);
            this.serviceDescription = this.getDescriptionFromRegistrar(serviceId, this.localDevice);
            if (this.serviceDescription == null) {
                throw new IllegalArgumentException(String.format("Could not find service with service id %s", serviceId));
            } else {
                this.thriftProcessor = new TProcessorImpl<>(iface, impl, new ServiceEndpointImplSerializer());
                this.impl = impl;
                this.listener = listener;
            }
        }

        public ServiceAdapter(Description serviceDescription, Class<T> iface, T impl, ServiceListener listener) {
            super();
            this.localDevice = WhisperLinkUtil.getLocalDevice(false);
            this.serviceDescription = serviceDescription;
            this.thriftProcessor = new TProcessorImpl<>(iface, impl, new ServiceEndpointImplSerializer());
            this.impl = impl;
            this.listener = listener;
        }

        /**
         * Registers the stored description, which may have come from the registrar itself, with
         * the given addresses.
         */
        public void register(Registrar.Iface registrarClient, List<String> ipAddresses) throws TException {
            registrarClient.registerService(this.serviceDescription, ipAddresses);
        }

        public Device getDevice() {
            return this.localDevice;
        }

        /**
         * Opens a registrar connection, lists the services of the given device and returns the
         * first whose sid equals serviceId. The finally block closes the connection on every path,
         * including the early return. A TException or the absence of a match both end with a log
         * entry and null.
         */
        private Description getDescriptionFromRegistrar(String serviceId, Device device) {
            Connection<Registrar.Iface, Registrar.Client> registrarConnection = null;

            try {
                registrarConnection = WhisperLinkUtil.getRegistrarConnection();
                Iterator<Description> iterator = registrarConnection.getClient().getServicesByDevice(device).iterator();

                while (iterator.hasNext()) {
                    Description description = iterator.next();
                    if (description.getSid().equals(serviceId)) {
                        return description;
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Exception when getting registrar connection:", e);
            } finally {
                if (registrarConnection != null) {
                    registrarConnection.close();
                }

            }

            Log.error(TAG, "Could not find declared service with service id " + serviceId);
            return null;
        }
    }

    /**
     * Hosted without a service id; its real description and device come from the callback
     * registration.
     */
    private class CallbackAdapter<T> extends WPProcessorAdapter implements WPCallback {
        public DeviceCallback callbackAddress;

        public CallbackAdapter(Description serviceDescription, Class<T> iface, T impl, ServiceListener listener) {
            super();
            this.serviceDescription = serviceDescription;
            this.thriftProcessor = new TProcessorImpl<>(iface, impl, new ServiceEndpointImplSerializer());
            this.impl = impl;
            this.listener = listener;
        }

        /**
         * Replaces the description given at construction with a deep copy of the registered
         * callback's service, so any later getDescription or sid lookup reflects the registration.
         */
        public void handleCallbackRegistered(DeviceCallback callback) {
            this.callbackAddress = callback;
            this.serviceDescription = callback.getCallbackService().deepCopy();
        }

        public DeviceCallback getRegisteredCallback() {
            return this.callbackAddress;
        }

        /**
         * Dereferences callbackAddress, so calling this before handleCallbackRegistered throws
         * NullPointerException.
         */
        public Device getDevice() {
            return this.callbackAddress.getDevice();
        }

        public String getCallbackPrefix() {
            return null;
        }
    }
}
