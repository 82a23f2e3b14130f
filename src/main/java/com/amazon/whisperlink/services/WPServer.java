/*
 * Runs a set of processors on the platform's internal channel, giving each service id its own
 * server transport and accept thread and handing connections to a shared worker pool. start
 * registers callbacks first, so each has its service id before it is served, and then registers
 * the services; if any registration fails, shutDown undoes the work. A static map from service id
 * to server lets serveExternal route a connection from another device to the server that owns the
 * id named on it. shutDown deregisters while the id table is still filled, then closes transports,
 * clients and workers.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Hosts processors: each is served on the internal channel under its service id, and reached from
 * other devices through {@link #serveExternal(TWhisperLinkTransport)}. Starting registers each
 * service, and each callback (which gets its service id from the registrar), with the registrar.
 */
public class WPServer {
    private static final String TAG = "WPServer";

    private static final int DEFAULT_MAX_WORKER_THREADS = 10;

    /**
     * Set by serve for the length of one connection and removed in its finally block, so processor
     * code can see which transport a call came in on.
     */
    private static final ThreadLocal<TTransport> currentTransport = new ThreadLocal<>();

    /**
     * The started servers of this device by the service ids they serve.
     */
    private static final Map<String, WPServer> servers = new ConcurrentHashMap<>();

    private final List<WPProcessor> processors;

    private final int maxWorkerThreads;

    /**
     * Thrift processors by service id; deregister also uses it to tell which processors were
     * actually started.
     */
    private final Map<String, TProcessor> thriftProcessors = new ConcurrentHashMap<>();

    private final List<TServerTransport> serverTransports = new ArrayList<>();

    /**
     * Connections being served, closed by shutDown so that serving threads stop.
     */
    private final Set<TTransport> clients = Collections.newSetFromMap(new ConcurrentHashMap<TTransport, Boolean>());

    private ThreadPoolExecutor workers;

    /**
     * Volatile because accept threads and serve loops read it without the lock to know when to
     * stop.
     */
    private volatile boolean serving;

    public static class Args {
        final List<WPProcessor> processors;
        int maxWorkerThreads = DEFAULT_MAX_WORKER_THREADS;

        public Args(List<WPProcessor> processors) {
            this.processors = processors;
        }

        public Args maxWorkerThreads(int maxWorkerThreads) {
            this.maxWorkerThreads = maxWorkerThreads;
            return this;
        }
    }

    /**
     * Copies the processor list, so later changes to the list held by Args do not reach the
     * server.
     */
    public WPServer(Args args) {
        processors = new ArrayList<>(args.processors);
        maxWorkerThreads = args.maxWorkerThreads;
    }

    /**
     * @return the transport of the request being served on this thread, null outside one
     */
    public static TTransport getCurrentTransport() {
        return currentTransport.get();
    }

    public boolean isServing() {
        return serving;
    }

    /**
     * Does nothing if already serving, and throws when no platform exists, before any thread is
     * started or any registration is made.
     */
    public synchronized void start() throws TException {
        if (serving) {
            return;
        }
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        if (platform == null) {
            throw new TException("Platform not started");
        }
        TInternalCommunicationChannelFactory channel = platform.getInternalChannel();
        // A fixed pool of maxWorkerThreads threads with an unbounded queue; core threads time out
        // after 30 idle seconds, so an idle server holds no workers. Each connection occupies one
        // worker until it closes, so connections beyond the pool size wait in the queue.
        workers = new ThreadPoolExecutor(maxWorkerThreads, maxWorkerThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        workers.allowCoreThreadTimeOut(true);
        // Set before the accept threads start, since their loop runs only while serving is true.
        serving = true;
        Connection<Registrar.Iface, Registrar.Client> registrar = null;
        try {
            for (WPProcessor processor : processors) {
                if (processor instanceof WPCallback) {
                    // The registrar connection is opened lazily, only when some processor needs
                    // it, and reused for all of them.
                    if (registrar == null) {
                        registrar = WhisperLinkUtil.getRegistrarConnection();
                    }
                    WPCallback callback = (WPCallback) processor;
                    // The callback is registered with a copy of its description whose sid is the
                    // callback prefix. The registrar answers with the DeviceCallback handed to
                    // handleCallbackRegistered, and the sid read below comes from getDescription
                    // after that call.
                    Description description = new Description(processor.getDescription());
                    description.setSid(callback.getCallbackPrefix());
                    callback.handleCallbackRegistered(registrar.getClient().registerCallback(description));
                }
                String sid = processor.getDescription().getSid();
                TServerTransport serverTransport = channel.getServerTransport(sid, processor.getConnectionTimeout());
                serverTransports.add(serverTransport);
                thriftProcessors.put(sid, processor.createProcessor());
                servers.put(sid, this);
                acceptOn(serverTransport, sid, channel.getCommunicationChannelId());
            }
            // Services are registered only after every processor has its server transport and
            // accept thread.
            for (WPProcessor processor : processors) {
                if (processor instanceof WPService) {
                    if (registrar == null) {
                        registrar = WhisperLinkUtil.getRegistrarConnection();
                    }
                    ((WPService) processor).register(registrar.getClient(), null);
                }
            }
        } catch (TException e) {
            Log.error(TAG, "Failed to start server", e);
            // shutDown deregisters whatever already reached thriftProcessors and closes what was
            // opened; the exception is then rethrown, so onServerStart is never called.
            shutDown();
            throw e;
        } finally {
            if (registrar != null) {
                registrar.close();
            }
        }
        // Hooks run only after every registration has succeeded, and still under the lock of
        // start.
        for (WPProcessor processor : processors) {
            processor.onServerStart();
        }
    }

    /**
     * The stop hooks run outside the lock, after shutDown, and only when the server was serving.
     */
    public void stop() {
        synchronized (this) {
            if (!serving) {
                return;
            }
            shutDown();
        }
        for (WPProcessor processor : processors) {
            processor.onServerStop();
        }
    }

    private void shutDown() {
        // Deregistration comes first because deregister skips any processor whose sid is no longer
        // in thriftProcessors, which is cleared below.
        deregister();
        // Cleared before the transports close, so accept threads that fail on a closed transport
        // leave their loop without logging a warning.
        serving = false;
        for (TServerTransport serverTransport : serverTransports) {
            serverTransport.close();
        }
        serverTransports.clear();
        for (String sid : thriftProcessors.keySet()) {
            // The two-argument remove drops the entry only if it still maps to this server.
            servers.remove(sid, this);
        }
        thriftProcessors.clear();
        for (TTransport client : clients) {
            client.close();
        }
        // Interrupts running workers; queued connections that have not started are never served.
        workers.shutdownNow();
    }

    private void deregister() {
        Connection<Registrar.Iface, Registrar.Client> registrar = null;
        try {
            for (WPProcessor processor : processors) {
                Description description = processor.getDescription();
                // Processors without a started sid are skipped, so a failed start deregisters only
                // what it reached.
                if (description == null || description.getSid() == null
                        || !thriftProcessors.containsKey(description.getSid())) {
                    continue;
                }
                if (registrar == null) {
                    registrar = WhisperLinkUtil.getRegistrarConnection();
                }
                // A callback is deregistered by the DeviceCallback it got at registration and a
                // service by its description; a processor of neither kind is not deregistered.
                if (processor instanceof WPCallback) {
                    registrar.getClient().deregisterCallback(((WPCallback) processor).getRegisteredCallback());
                } else if (processor instanceof WPService) {
                    registrar.getClient().deregisterService(description);
                }
            }
        } catch (TException e) {
            // A failure ends deregistration of the remaining processors and is logged rather than
            // thrown, so shutdown goes on.
            Log.warning(TAG, "Failed to deregister", e);
        } finally {
            if (registrar != null) {
                registrar.close();
            }
        }
    }

    /**
     * Starts one daemon thread per service id, named after it, that accepts connections and passes
     * each to the worker pool, wrapped with the channel id. As a daemon, the thread does not keep
     * the JVM running.
     */
    private void acceptOn(final TServerTransport serverTransport, final String sid, final String channel) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (serving) {
                    try {
                        final TTransport client = serverTransport.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(new TWhisperLinkTransport(client, channel, null), sid);
                            }
                        });
                    } catch (Exception e) {
                        // Failures after shutDown has cleared serving come from the closed
                        // transport and are not logged.
                        if (serving) {
                            Log.warning(TAG, "Failed to accept a connection to " + sid, e);
                        }
                    }
                }
            }
        }, "WPServer-" + sid);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Serves a connection from another device: reads the service id it names and hands the
     * connection to the processor of that service.
     */
    public static void serveExternal(TWhisperLinkTransport transport) {
        // Reads the target sid from the connection. An unknown sid or a failed read is logged and
        // the transport is closed here, while a connection that is served is closed by serve.
        try {
            String sid = transport.readTargetService();
            WPServer server = servers.get(sid);
            if (server != null) {
                server.serve(transport, sid);
                return;
            }
            Log.warning(TAG, "No service " + sid + " for a connection on " + transport.getChannel());
        } catch (TException e) {
            Log.warning(TAG, "Failed to read the target service on " + transport.getChannel(), e);
        }
        transport.close();
    }

    /**
     * Runs on the calling thread until the connection ends. Each process call handles one request,
     * and the loop stops when process returns false, when the server stops, or at once when no
     * processor exists for the sid.
     */
    private void serve(TWhisperLinkTransport transport, String sid) {
        TProcessor processor = thriftProcessors.get(sid);
        clients.add(transport);
        currentTransport.set(transport);
        try {
            // One binary protocol serves both directions of the same transport.
            TProtocol protocol = new TBinaryProtocol(transport);
            while (serving && processor != null && processor.process(protocol, protocol)) {
            }
        } catch (TTransportException e) {
            // The client closed the connection.
        } catch (Exception e) {
            Log.error(TAG, "Error serving " + sid, e);
        } finally {
            // Clean-up runs on every exit, so a pooled thread never carries this transport into
            // its next connection.
            currentTransport.remove();
            clients.remove(transport);
            transport.close();
        }
    }
}
