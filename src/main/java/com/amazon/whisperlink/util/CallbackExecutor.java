/*
 * Sends one notification to every registered DeviceCallback in parallel. A new Thrift client is
 * built per callback, and the supplied handler runs against it. The callback list is shared and
 * guarded by its own monitor. Each task opens a transport, runs the handler, and always closes the
 * transport. Failures are logged rather than propagated.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;

import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

@Deprecated
public class CallbackExecutor {
    private static final String TAG = "CallbackExecutor";
    public static final int MIN_WORKING_THREADS = 1;
    public static final int MAX_WORKING_THREADS = 3;

    private final ThreadPoolExecutor executor;
    private final ArrayList<DeviceCallback> callbacks;

    public CallbackExecutor() {
        this(MIN_WORKING_THREADS, MAX_WORKING_THREADS);
    }

    public CallbackExecutor(int corePoolSize, int maxPoolSize) {
        // A SynchronousQueue holds no tasks. When all maxPoolSize threads are busy,
        // CallerRunsPolicy runs the task on the submitting thread. Threads above corePoolSize end
        // after 60 seconds idle.
        SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                60, TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());

        this.callbacks = new ArrayList<DeviceCallback>();
    }

    public void addCallback(DeviceCallback deviceCallback) {
        synchronized (callbacks) {
            callbacks.add(deviceCallback);
        }
    }

    public void removeCallback(DeviceCallback deviceCallback) {
        synchronized (callbacks) {
            callbacks.remove(deviceCallback);
        }
    }

    public void executeCallbacks(final CallbackExecutorHandler handler,
                                 final TServiceClientFactory<?> clientFactory, final String protocol) {
        // The lock is held for the whole dispatch. Tasks run by the caller therefore execute with
        // it held, and addCallback and removeCallback block until dispatch ends.
        synchronized (callbacks) {
            for (final DeviceCallback callback : callbacks) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        TTransport transport = null;
                        try {
                            TTransportManager transportManager = TTransportManager.getTransportManager();
                            transport = transportManager.getTransport(callback, -1, protocol);
                            // The subclass hook runs before the null check, so a hook returning
                            // null is treated as a missing transport.
                            transport = wrapTransport(transport);
                            if (transport == null) {
                                Log.error(TAG, "DeviceCallback transport not found: "
                                        + WhisperLinkUtil.printDeviceCallback(callback));
                                return;
                            }

                            TProtocol proto = WhisperLinkUtil.convertStringToProtocol(protocol,
                                    transport);
                            TServiceClient client = clientFactory.getClient(proto);

                            // Opened only after the protocol and client are built. A failure here
                            // or in the handler is logged, and the finally block closes the
                            // transport.
                            transport.open();
                            handler.executeConnection(client);

                        } catch (Exception e) {
                            Log.error(TAG, "Fail to execute callback", e);

                        } finally {
                            if (transport != null) {
                                transport.close();
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Returns the transport unchanged. Subclasses may override this to decorate or replace the
     * transport for each callback.
     */
    protected TTransport wrapTransport(TTransport transport) {
        return transport;
    }
}
