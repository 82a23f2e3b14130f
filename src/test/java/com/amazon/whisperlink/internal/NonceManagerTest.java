/*
 * Checks NonceManager with two instances standing for two peers, on a platform started by
 * WPServerTest. Nonces that one instance creates for a peer pass the other's check in order, while
 * a nonce of the wrong series, or one already seen, is refused with the expected error level.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.transport.NonceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonceManagerTest {

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
    }

    @After
    public void tearDown() {
        PlatformCoreManager.stop();
    }

    @Test
    public void noncesMadeForAPeerPassItsCheckInOrder() throws Exception {
        NonceManager a = new NonceManager();
        NonceManager b = new NonceManager();
        // Three rounds in both directions, so each checker sees a growing run of nonces from the
        // same creator.
        for (int i = 0; i < 3; i++) {
            // A holds no secret of its own with B: negative series, checked by B as its own secret's
            b.checkNonce("A", true, a.createNonce("B", false));
            // B made the secret: positive series, checked by A as the remote secret's
            a.checkNonce("B", false, b.createNonce("A", true));
        }
    }

    @Test
    public void wrongSignAndReplayAreRefused() throws Exception {
        NonceManager a = new NonceManager();
        NonceManager b = new NonceManager();
        // a creates with true and b checks with true, so the series do not match and the check
        // gives a warning rather than a breach; the next line does the same with both set to
        // false.
        expectFailure(b, "A", true, a.createNonce("X", true), NonceException.BAD_NONCE_WARNING);
        expectFailure(a, "B", false, b.createNonce("Y", false), NonceException.BAD_NONCE_WARNING);

        long first = a.createNonce("B", false);
        b.checkNonce("A", true, first);
        long second = a.createNonce("B", false);
        b.checkNonce("A", true, second);
        long third = a.createNonce("B", false);
        b.checkNonce("A", true, third);
        // oldest, one between and the newest
        for (long replay : new long[] {first, second, third}) {
            // Every nonce already accepted, whatever its place in the run, is now refused as an
            // attempted breach.
            expectFailure(b, "A", true, replay, NonceException.BAD_NONCE_ATTEMPTED_BREACH);
        }
    }

    /**
     * Fails the test if the nonce is accepted; otherwise checks the error level carried by the
     * NonceException.
     */
    private static void expectFailure(NonceManager manager, String id, boolean local, long nonce, int level) {
        try {
            manager.checkNonce(id, local, nonce);
            fail("nonce accepted");
        } catch (NonceException e) {
            assertEquals(level, e.getErrorLevel());
        }
    }
}
