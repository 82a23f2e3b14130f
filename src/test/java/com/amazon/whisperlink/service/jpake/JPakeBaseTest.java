/*
 * Exercises JPakeBase's three-round exchange directly, with both participants on one thread, and
 * then JPakeService as the server side. The exchange helper fixes the call order: each side
 * produces its round data before validating the other's, keying material is computed after round
 * 2, and round 3 confirms both sides derived the same key. Failures surface as a JPakeException
 * whose message begins with the name of the step that rejected the data.
 */
package com.amazon.whisperlink.service.jpake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPakeBaseTest {

    private static JPakeBase participant(String pin, String id) throws JPakeException {
        JPakeBase base = new JPakeBase();
        base.startBase(pin, id);
        return base;
    }

    private static void exchange(JPakeBase client, JPakeBase server) throws JPakeException {
        JPAKERound1Data c1 = client.getRound1Data();
        JPAKERound1Data s1 = server.getRound1Data();
        // A peer using the same participant id is rejected here in round 1, as the second case of
        // the next test shows.
        server.validateRound1(c1);
        client.validateRound1(s1);
        JPAKERound2Data c2 = client.getRound2Data();
        JPAKERound2Data s2 = server.getRound2Data();
        server.validateRound2(c2);
        client.validateRound2(s2);
        client.calculateKeyingMaterial();
        server.calculateKeyingMaterial();
        JPAKERound3Data c3 = client.getRound3Data();
        JPAKERound3Data s3 = server.getRound3Data();
        // With different PINs rounds 1 and 2 still pass; the mismatch first shows here, in round 3
        // validation.
        server.validateRound3(c3);
        client.validateRound3(s3);
    }

    @Test
    public void samePinGivesSameKey() throws Exception {
        JPakeBase client = participant("1234", "client");
        JPakeBase server = participant("1234", "server");
        exchange(client, server);
        assertEquals(server.getKeyBase(), client.getKeyBase());
    }

    @Test
    public void wrongPinOrSameIdFails() throws Exception {
        try {
            exchange(participant("1234", "client"), participant("4321", "server"));
            fail("wrong PIN accepted");
        } catch (JPakeException e) {
            assertEquals(true, e.getMessage().startsWith("validateRound3"));
        }
        try {
            exchange(participant("1234", "peer"), participant("1234", "peer"));
            fail("same participant id accepted");
        } catch (JPakeException e) {
            assertEquals(true, e.getMessage().startsWith("validateRound1"));
        }
    }

    @Test
    public void serverGivesNoKeyBeforeRoundThree() throws Exception {
        JPakeService service = new JPakeService();
        service.start(null, "1234", "server");
        JPakeBase client = participant("1234", "client");
        // The service is driven through its payload methods, each taking the client's round data
        // and returning the server's.
        client.validateRound1(service.sendRound1Payload(client.getRound1Data()));
        client.validateRound2(service.sendRound2Payload(client.getRound2Data()));
        // the wait for round 3 is interrupted
        Thread.currentThread().interrupt();
        try {
            // getKey waits for round 3, which never comes; the interrupt set above ends that wait
            // with a JPakeException.
            service.getKey();
            fail("key given before round 3");
        } catch (JPakeException expected) {
            // Thread.interrupted both checks and clears the flag, so the interrupt does not carry
            // into later tests on this thread.
            assertEquals(true, Thread.interrupted());
        }
    }
}
