/*
 * Drives WhisperPlayImpl's hosting and discovery on a Robolectric application, over a platform
 * started by WPServerTest. Hosted Echo services are checked through the registrar's list of local
 * service ids and by calling them with hand-written Thrift messages over a Connection. Discovery
 * tests attach a Recorder, whose queue holds listener events in arrival order, and read those
 * events with timeouts. One test feeds converted filter maps straight to ServiceDiscoveryImpl and
 * FilterMatcher. setUp starts WhisperPlayImpl and takes hosting and discovery from that instance,
 * and tearDown stops it.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.hosting.ServiceDescription;
import com.amazon.whisperplay.hosting.ServiceHosting;
import com.amazon.whisperplay.hosting.ServiceListener;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhisperPlayImplTest {
    private WhisperPlayImpl whisperPlay;
    private ServiceHosting hosting;
    private ServiceDiscovery discovery;
    /**
     * One Recorder per test instance, used as both the service listener and the discovery
     * listener.
     */
    private final Recorder recorder = new Recorder();

    public interface Echo {
        String echo(String text, int times);
    }

    private static final Echo ECHO = new Echo() {
        @Override
        public String echo(String text, int times) {
            // Builds times NUL characters and replaces each with text: ("ab", 2) gives "abab" and
            // times 0 gives an empty string, while a negative count throws
            // NegativeArraySizeException.
            return new String(new char[times]).replace("\0", text);
        }
    };

    /** Records what the service and discovery listeners hear. */
    private static class Recorder implements ServiceListener, ServiceDiscovery.DiscoveryListener {
        /**
         * Events are the strings "started", "stopped" and "complete", or the endpoint list from
         * servicesAvailable, queued in arrival order.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public void serviceStarted() {
            events.add("started");
        }

        public void serviceStopped() {
            events.add("stopped");
        }

        public void servicesAvailable(List<ServiceEndpoint> endpoints) {
            events.add(endpoints);
        }

        public void refreshComplete() {
            events.add("complete");
        }

        /**
         * Waits up to ten seconds and returns null on timeout, so a missing event fails the
         * comparing assertion instead of blocking the test.
         */
        Object next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
        // Starts WhisperPlayImpl on the Robolectric application; isReady is asserted before any
        // test uses hosting or discovery.
        whisperPlay = WhisperPlayImpl.start(RuntimeEnvironment.getApplication());
        hosting = whisperPlay.getServiceHosting();
        discovery = whisperPlay.getServiceDiscovery();
        assertTrue(whisperPlay.isReady());
    }

    @After
    public void tearDown() {
        // Also runs after listenerArgumentsAreChecked, which has already stopped it.
        WhisperPlayImpl.stop();
    }

    private static ServiceDescription description(String sid, boolean advertised) {
        ServiceDescription description = new ServiceDescription();
        description.serviceIdentifier = sid;
        description.isAdvertised = advertised;
        return description;
    }

    /**
     * Lists the sids the registrar holds for the local device; the registrar connection is closed
     * in finally even when the call throws.
     */
    private static List<String> localSids() throws TException {
        Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
        try {
            List<String> sids = new ArrayList<String>();
            for (Description description : registrar.getClient().getServicesByDevice(WhisperLinkUtil.getLocalDevice(false))) {
                sids.add(description.getSid());
            }
            return sids;
        } finally {
            registrar.close();
        }
    }

    /** A client that writes the thrift messages itself. */
    private static class RawClient implements TServiceClient {
        /**
         * The same protocol serves as both input and output, so callEcho writes and reads through
         * one object.
         */
        final TProtocol protocol;

        RawClient(TProtocol protocol) {
            this.protocol = protocol;
        }

        public TProtocol getInputProtocol() {
            return protocol;
        }

        public TProtocol getOutputProtocol() {
            return protocol;
        }
    }

    /**
     * Calls method echo on the service with the given sid without generated client code and
     * returns the reply string. It writes a CALL message with sequence id 1 whose args struct has
     * field 1 as the string text and field 2 as the i32 times, ends it with a field stop, and
     * flushes so the request is sent before reading.
     */
    private static String callEcho(String sid, String text, int times) throws TException {
        Description description = new Description();
        description.setSid(sid);
        Connection<RawClient, RawClient> connection = new Connection<RawClient, RawClient>(description,
                new TServiceClientFactory<RawClient>() {
                    public RawClient getClient(TProtocol protocol) {
                        return new RawClient(protocol);
                    }

                    // Only the input protocol is kept when two are offered.
                    public RawClient getClient(TProtocol in, TProtocol out) {
                        return new RawClient(in);
                    }
                });
        try {
            TProtocol protocol = connection.connect().protocol;
            protocol.writeMessageBegin(new TMessage("echo", TMessageType.CALL, 1));
            protocol.writeStructBegin(new TStruct("echo_args"));
            protocol.writeFieldBegin(new TField("text", TType.STRING, (short) 1));
            protocol.writeString(text);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin(new TField("times", TType.I32, (short) 2));
            protocol.writeI32(times);
            protocol.writeFieldEnd();
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
            protocol.getTransport().flush();

            // The reply must be a REPLY message whose first result field has id 0, the Thrift
            // success field, read as a string; the rest of the reply is left unread before the
            // connection is closed.
            assertEquals(TMessageType.REPLY, protocol.readMessageBegin().type);
            protocol.readStructBegin();
            assertEquals(0, protocol.readFieldBegin().id);
            return protocol.readString();
        } finally {
            connection.close();
        }
    }

    @Test
    public void hostedServiceAnswersCallsUntilStopped() throws Exception {
        // Hosting with a listener reports "started". The sid is then registered for the local
        // device and answers calls until stopService, which reports "stopped" and removes the sid.
        ServiceEndpoint endpoint = hosting.hostService(description("test.echo", true), Echo.class, ECHO, recorder);
        assertEquals("test.echo", endpoint.getServiceId());
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), endpoint.getUuid());
        assertEquals("started", recorder.next());
        assertTrue(localSids().contains("test.echo"));
        assertEquals("abab", callEcho("test.echo", "ab", 2));

        hosting.stopService(endpoint);
        assertEquals("stopped", recorder.next());
        assertFalse(localSids().contains("test.echo"));
    }

    @Test
    public void callbackGetsItsSidFromTheRegistrarAndDeclaredServicesMustBeDeclared() throws Exception {
        // A description with no sid that is not advertised still gets a service id, and callEcho
        // can reach it by that id.
        ServiceEndpoint callback = hosting.hostService(description(null, false), Echo.class, ECHO);
        assertNotNull(callback.getServiceId());
        assertEquals("x", callEcho(callback.getServiceId(), "x", 1));
        hosting.stopService(callback);

        Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
        // Declares test.declared in the registrar with version 2 before hosting it; the hosted
        // endpoint is then expected to report version 2.
        registrar.getClient().registerService(new Description("test.declared", null, AccessLevel.ALL.getValue(), 0, 0, (short) 2), null);
        registrar.close();
        ServiceEndpoint declared = hosting.hostDeclaredService("test.declared", Echo.class, ECHO);
        assertEquals(2, declared.getVersion());
        assertEquals("yyy", callEcho("test.declared", "y", 3));
        hosting.stopService(declared);
        try {
            // A sid never declared in the registrar is refused with IllegalArgumentException.
            hosting.hostDeclaredService("test.undeclared", Echo.class, ECHO);
            fail("hosted an undeclared service");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void listenerHearsTheMatchingServicesUntilRemoved() throws Exception {
        // Adding the listener first delivers an empty endpoint list.
        discovery.addListener(recorder, new Filter("test.found"));
        assertEquals(Collections.emptyList(), recorder.next());

        ServiceEndpoint endpoint = hosting.hostService(description("test.found", true), Echo.class, ECHO);
        // Hosting a matching service delivers a list holding just that endpoint, and stopping it
        // delivers an empty list again.
        List<ServiceEndpoint> found = (List<ServiceEndpoint>) recorder.next();
        assertEquals(1, found.size());
        assertEquals(endpoint.getServiceId(), found.get(0).getServiceId());
        assertEquals(endpoint.getUuid(), found.get(0).getUuid());
        hosting.stopService(endpoint);
        assertEquals(Collections.emptyList(), recorder.next());

        // After removal, hosting and stopping another matching service yields no event within two
        // seconds.
        discovery.removeListener(recorder);
        hosting.stopService(hosting.hostService(description("test.found", true), Echo.class, ECHO));
        assertNull(recorder.events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void timedSearchCompletesAndRefreshRunsItAgain() throws Exception {
        // A NEAR proximity filter makes a timed search: an empty list arrives first, then
        // "complete".
        discovery.addListener(recorder, new Filter("test.timed").proximity(Filter.Proximity.NEAR));
        assertEquals(Collections.emptyList(), recorder.next());
        // a search begun a second later is not completed with the first
        Thread.sleep(1000);
        Recorder later = new Recorder();
        discovery.addListener(later, new Filter("test.later").proximity(Filter.Proximity.NEAR));
        assertEquals(Collections.emptyList(), later.next());
        // The first search completes while the later one is still running; the later one's
        // "complete" arrives only after the 500 ms poll has come back empty.
        assertEquals("complete", recorder.next());
        assertNull(later.events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("complete", later.next());

        ServiceEndpoint endpoint = hosting.hostService(description("test.timed", true), Echo.class, ECHO);
        // Once a search has completed, hosting a matching service gives no event within a second.
        // refresh then runs the search again, reporting the endpoint and then "complete".
        assertNull(recorder.events.poll(1, TimeUnit.SECONDS));
        discovery.refresh(recorder);
        assertEquals(endpoint.getServiceId(), ((List<ServiceEndpoint>) recorder.next()).get(0).getServiceId());
        assertEquals("complete", recorder.next());
        hosting.stopService(endpoint);
    }

    @Test
    public void filtersAreConvertedAndHiddenServicesStayOnTheirDevice() throws Exception {
        // Filter options map to SERVICE_ID, CHANNELS (LOCAL_NETWORK, WIFI_DIRECT and DIAL as
        // "inet,wfd,dial") and SAME_ACCOUNT. A servicesUpdate keyed by that map reaches this
        // listener with the one endpoint.
        discovery.addListener(recorder, new Filter("test.conv").sameAccount(true).channels(
                Arrays.asList(Filter.Channel.LOCAL_NETWORK, Filter.Channel.WIFI_DIRECT, Filter.Channel.DIAL)));
        assertEquals(Collections.emptyList(), recorder.next());
        Map<String, String> converted = new HashMap<String, String>();
        converted.put("SERVICE_ID", "test.conv");
        converted.put("CHANNELS", "inet,wfd,dial");
        converted.put("SAME_ACCOUNT", "true");
        ServiceEndpointData data = new ServiceEndpointData();
        data.device = WhisperLinkUtil.getLocalDevice(false);
        data.serviceDescription = new Description("test.conv", null, AccessLevel.ALL.getValue(), 0, 0, (short) 1);
        ((ServiceDiscoveryImpl) discovery).servicesUpdate(converted, Collections.singletonList(data));
        assertEquals(1, ((List<?>) recorder.next()).size());
        // A map holding RADIUS_VALUE counts as a timed search; the converted map, which has none,
        // does not.
        assertTrue(new FilterMatcher(Collections.singletonMap("RADIUS_VALUE", "5")).isTimedSearch());
        assertFalse(new FilterMatcher(converted).isTimedSearch());

        Device local = WhisperLinkUtil.getLocalDevice(true);
        Device other = new Device();
        other.setUuid("other");
        // A HIDDEN service matches when the first device is the local one and not for another
        // device. An ALL service matches the other device over "inet", while a filter asking only
        // for "wfd" gives null.
        Description hidden = new Description("test.conv", null, AccessLevel.HIDDEN.getValue(), 0, 0, (short) 1);
        FilterMatcher matcher = new FilterMatcher(Collections.singletonMap("SERVICE_ID", "test.conv"));
        assertNotNull(matcher.match(local, local, hidden));
        assertNull(matcher.match(other, local, hidden));
        assertEquals(Arrays.asList("inet"), matcher.match(other, local, data.serviceDescription));
        assertNull(new FilterMatcher(Collections.singletonMap("CHANNELS", "wfd")).match(other, local, data.serviceDescription));
    }

    @Test
    public void listenerArgumentsAreChecked() {
        Filter filter = new Filter("test.args");
        discovery.addListener(recorder, filter);
        // Counts the five refused calls: null listener, null filter, a listener already added, and
        // null for removeListener and refresh.
        int refused = 0;
        try {
            discovery.addListener(null, filter);
        } catch (IllegalArgumentException expected) {
            refused++;
        }
        try {
            discovery.addListener(new Recorder(), null);
        } catch (IllegalArgumentException expected) {
            refused++;
        }
        try {
            discovery.addListener(recorder, filter);
        } catch (IllegalArgumentException expected) {
            refused++;
        }
        try {
            discovery.removeListener(null);
        } catch (IllegalArgumentException expected) {
            refused++;
        }
        try {
            discovery.refresh(null);
        } catch (IllegalArgumentException expected) {
            refused++;
        }
        assertEquals(5, refused);

        // Once WhisperPlayImpl is stopped, the discovery object taken earlier refuses new
        // listeners with IllegalStateException.
        WhisperPlayImpl.stop();
        try {
            discovery.addListener(new Recorder(), filter);
            fail("added a listener with the platform stopped");
        } catch (IllegalStateException expected) {
        }
    }
}
