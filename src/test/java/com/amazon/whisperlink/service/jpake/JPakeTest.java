/*
 * Runs PIN pairing through JPakeServerImpl and JPakeClientImpl against a platform started on this
 * device. Matching PINs give both sides the same key and one onKeyAvailable each; a wrong PIN
 * throws on the client, reports BAD_PIN to its listener and leaves the server's getKey throwing.
 */
package com.amazon.whisperlink.service.jpake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeException;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeListener;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPakeTest {

    static class Heard implements SecureKeyExchangeListener {
        /**
         * Copy-on-write, so listener calls from other threads and the test's reads of the list
         * need no locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onKeyAvailable(String key) {
            events.add("key " + key);
        }

        @Override
        public void onError(SecureKeyExchangeError error) {
            events.add(error.toString());
        }
    }

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
    }

    @After
    public void tearDown() {
        PlatformCoreManager.stop();
    }

    @Test
    public void pinPairingOnOneDevice() throws Exception {
        Heard serverHeard = new Heard();
        Heard clientHeard = new Heard();
        JPakeServerImpl server = new JPakeServerImpl();
        server.start(serverHeard, "4711", "server");
        // The client targets the local device given by WhisperLinkUtil, so the exchange goes
        // through the running platform to the server started above.
        String key = new JPakeClientImpl().exchangeKey(clientHeard, WhisperLinkUtil.getLocalDevice(true), "4711",
                "client", "client-device");
        assertNotNull(key);
        assertEquals(key, server.getKey());
        // Each listener must hear exactly one event, the key itself.
        assertEquals("[key " + key + "]", serverHeard.events.toString());
        assertEquals("[key " + key + "]", clientHeard.events.toString());
        server.stop();

        // A fresh server with a null listener: the wrong-PIN case checks only the client's
        // listener and the server's getKey.
        server = new JPakeServerImpl();
        server.start(null, "4711", "server");
        clientHeard = new Heard();
        try {
            new JPakeClientImpl().exchangeKey(clientHeard, WhisperLinkUtil.getLocalDevice(true), "1234", "client",
                    "client-device");
            fail("exchanged a key with a wrong pin");
        } catch (SecureKeyExchangeException expected) {
        }
        // The client's listener receives BAD_PIN and no key event.
        assertEquals("[BAD_PIN]", clientHeard.events.toString());
        try {
            server.getKey();
            fail("server has a key after a wrong pin");
        } catch (SecureKeyExchangeException expected) {
        }
        server.stop();
    }
}
