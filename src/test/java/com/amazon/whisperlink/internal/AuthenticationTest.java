/*
 * Exercises the auth daemon's internal service over a Connection, against a platform started by
 * WPServerTest. Two-device tests launch a second JVM running StartDevice with SecondDevice and
 * read its uuid and inet route lines until it prints "ready". They then drive it one command line
 * at a time through ask, and each command is answered by one line. Single-device tests take tokens
 * for the internal route and check result codes, revocation, records read back after a platform
 * restart, and nonce ordering. Everything set in setUp and startSecondDevice is released in
 * tearDown, which one test calls itself before calling setUp again.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.StartDevice;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.port.android.SettingsAccountInfoProvider;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TApplicationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device authentication through amzn.auth.in; between two devices the second one is a process
 * started with the README's start command, answering the lines it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Service id of the internal auth service; the single-device tests pass it as the sid that a
     * token is checked against.
     */
    private static final String IN = AuthDaemonInternalService.SERVICE_DESCRIPTION.sid;
    /**
     * Set only by startSecondDevice; tearDown destroys it when present, so the second JVM does not
     * outlive the test.
     */
    private Process device;
    /**
     * Reads the second device's standard output: first its startup lines, then one reply per
     * command.
     */
    private BufferedReader out;
    /**
     * Writes commands to the second device's standard input.
     */
    private PrintStream in;
    private Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> connection;
    private AuthDaemonInternal.Iface auth;
    /**
     * UUID of this device; it is sent to the second device in its checks and is expected as the
     * key of the records that device reports.
     */
    private String local;

    /**
     * Run in the second device: "household SECRET" sets its household secret, "auths" prints its
     * current levels, "check UUID LEVEL SID NONCE HASH" prints the result code and level.
     */
    public static class SecondDevice implements Runnable {
        /**
         * Connects to its own auth daemon and prints "ready" to end the startup lines that
         * startSecondDevice is parsing. It then answers each input line with exactly one output
         * line until input closes. Any exception, including one from a malformed line, prints a
         * single "failed" line and ends the loop, so the next ask reads that text and its
         * assertion fails.
         */
        @Override
        public void run() {
            try {
                AuthDaemonInternal.Iface auth = connect().connect();
                BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
                System.out.println("ready");
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    String[] w = line.split(" ");
                    if (w[0].equals("household")) {
                        // Stores the household secret in this process's platform settings; "ok" is
                        // printed only after commit returns.
                        PlatformCoreManager.getPlatform().getSettings().edit()
                                .putString(SettingsAccountInfoProvider.SETTING_HOUSEHOLD_SECRET, w[1]).commit();
                        System.out.println("ok");
                    } else if (w[0].equals("auths")) {
                        System.out.println(auth.getCurrentAuths());
                    } else {
                        // Words map as check UUID LEVEL SID NONCE HASH: the token is built from
                        // the hash (w[5]) and the parsed nonce (w[4]), then checked for service
                        // w[3], device w[1] and level w[2].
                        AuthResult result = auth.checkToken(new AuthToken(w[5], Long.parseLong(w[4])), w[3], w[1],
                                Integer.parseInt(w[2]));
                        // The reply is the numeric result code followed by the highest level, for
                        // example "0 1000" in sameHouseholdAuthenticatesBothDevices.
                        System.out.println(result.result.getValue() + " " + result.currentHighLevel);
                    }
                }
            } catch (Exception e) {
                System.out.println("failed " + e);
            }
        }
    }

    /**
     * This test and SecondDevice build their auth client the same way; callers call connect() on
     * the result and close it when done.
     */
    static Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> connect() {
        return new Connection<>(AuthDaemonInternalService.SERVICE_DESCRIPTION, new AuthDaemonInternal.Client.Factory());
    }

    @Before
    public void setUp() throws Exception {
        // The platform starts first; the connection, the auth client and the local UUID are all
        // taken after it.
        WPServerTest.startPlatform();
        connection = connect();
        auth = connection.connect();
        local = WhisperLinkUtil.getLocalDeviceUUID();
    }

    @After
    public void tearDown() {
        // Null in tests that never start a second device; tearDown still closes the connection and
        // stops the platform.
        if (device != null) {
            device.destroy();
        }
        connection.close();
        PlatformCoreManager.stop();
    }

    private Device startSecondDevice() throws Exception {
        // Launches the same java binary and class path as this test, with StartDevice as the main
        // class and SecondDevice's name as its argument; stderr is inherited, so only stdout is
        // parsed here.
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                StartDevice.class.getName(), SecondDevice.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // The PrintStream is built with autoflush, so each println in ask reaches the child at
        // once.
        out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        in = new PrintStream(device.getOutputStream(), true);
        Device other = new Device();
        // Startup lines before "ready" describe the second device: "uuid U" sets its UUID, "route
        // inet IP PORT SECUREPORT" adds its inet route, and any other line is skipped. A null line
        // means the process ended before it was ready and fails the test.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            assertNotNull("second device ended", line);
            String[] words = line.split(" ");
            if (words[0].equals("uuid")) {
                other.setUuid(words[1]);
            } else if (words[0].equals("route") && words[1].equals("inet")) {
                Route route = new Route();
                route.setIpv4(words[2]);
                route.setUnsecurePort(Integer.parseInt(words[3]));
                route.setSecurePort(Integer.parseInt(words[4]));
                other.putToRoutes("inet", route);
            }
        }
        return other;
    }

    /**
     * Sends one command and returns the next stdout line; this relies on SecondDevice printing
     * exactly one line per command, or readLine blocks.
     */
    private String ask(String line) throws Exception {
        in.println(line);
        return out.readLine();
    }

    @Test
    public void sameHouseholdAuthenticatesBothDevices() throws Exception {
        Device other = startSecondDevice();
        // Both devices get the same household secret "h1" before any token is requested.
        assertEquals("ok", ask("household h1"));
        PlatformCoreManager.getPlatform().getSettings().edit()
                .putString(SettingsAccountInfoProvider.SETTING_HOUSEHOLD_SECRET, "h1").commit();

        // Getting a token for the external service on the other device is expected to record level
        // 1000 on both sides. The other side then accepts the same nonce and hash with result 0 at
        // level 1000.
        AuthToken token = auth.getToken(AuthDaemonExternalService.SERVICE_DESCRIPTION, other, false);
        assertEquals(Collections.singletonMap(other.getUuid(), 1000), auth.getCurrentAuths());
        assertEquals("{" + local + "=1000}", ask("auths"));
        assertEquals("0 1000", ask("check " + local + " 1000 " + AuthDaemonExternalService.SERVICE_DESCRIPTION.sid
                + " " + token.nonce + " " + token.hashedSecret));
    }

    @Test
    public void noSharedSecretGivesLevel0() throws Exception {
        Device other = startSecondDevice();
        try {
            // With no household secret set on either device, asking for the internal service's
            // token is refused with a TApplicationException. Both sides still record each other at
            // level 0.
            auth.getToken(AuthDaemonInternalService.SERVICE_DESCRIPTION, other, false);
            fail();
        } catch (TApplicationException e) {
            assertEquals("Not authorized at requested level", e.getMessage());
        }
        assertEquals(Collections.singletonMap(other.getUuid(), 0), auth.getCurrentAuths());
        assertEquals("{" + local + "=0}", ask("auths"));
    }

    @Test
    public void internalRouteTokenPassesAt1337() throws Exception {
        // No second device is involved: a token for the internal route, checked for this device at
        // level 1337, gives result 0 and high level 1337.
        AuthResult result = auth.checkToken(auth.getTokenForInternalRoute(AuthDaemonInternalService.SERVICE_DESCRIPTION),
                IN, local, 1337);
        assertEquals(0, result.result.getValue());
        assertEquals(1337, result.currentHighLevel);
    }

    @Test
    public void revokeDropsTheRecord() throws Exception {
        AuthToken token = auth.getTokenForInternalRoute(AuthDaemonInternalService.SERVICE_DESCRIPTION);
        // Revoking returns true and removes this device's record; checking the token taken before
        // the revocation then gives code 4.
        assertTrue(auth.revokeToken(local));
        assertFalse(auth.getCurrentAuths().containsKey(local));
        assertEquals(4, auth.checkToken(token, IN, local, 1337).result.getValue());
    }

    @Test
    public void recordsLoadAgainAfterARestart() throws Exception {
        auth.getTokenForInternalRoute(AuthDaemonInternalService.SERVICE_DESCRIPTION);
        CountDownLatch stored = new CountDownLatch(1);
        // The latch is counted down by a task run through ThreadUtils.runInWorker, so the restart
        // begins only after the worker has run that task.
        ThreadUtils.runInWorker(stored::countDown);
        stored.await();
        // Manual restart: tearDown stops the platform and setUp starts it again with a new
        // connection, after which the earlier record is expected back at level 1337. JUnit's own
        // tearDown then closes the new connection and stops the platform as usual.
        tearDown();
        setUp();
        assertEquals(Collections.singletonMap(local, 1337), auth.getCurrentAuths());
    }

    @Test
    public void tokenRules() throws Exception {
        AuthToken token = auth.getTokenForInternalRoute(AuthDaemonInternalService.SERVICE_DESCRIPTION);
        // Each of these verified-data values gives code 3; the assertion message names the value
        // that failed.
        for (String data : new String[]{"sid:amzn.reg", "ss:1", "req-x:1"}) {
            token.setVerifiedData(data);
            assertEquals(data, 3, auth.checkToken(token, IN, local, 1337).result.getValue());
        }
        // Verified data naming this test's own sid gives code 5 instead, and afterwards this
        // device has no record.
        token.setVerifiedData("sid:" + IN);
        assertEquals(5, auth.checkToken(token, IN, local, 1337).result.getValue());
        assertFalse(auth.getCurrentAuths().containsKey(local));
    }

    @Test
    public void aNonceOlderThanTheOnesSeenIsRefused() throws Exception {
        NonceManager nonces = new NonceManager();
        // The high 32 bits of each nonce hold the time shifted right by 12 bits, and the low 32
        // bits hold a negative counter. Masking with 0xFFFFFFFFL keeps -10 from sign-extending
        // into the time half. The first nonce holds (now, -10) and the second (now - 1, -11).
        long now = System.currentTimeMillis() >>> 12;
        nonces.checkNonce("peer", true, now << 32 | (-10 & 0xFFFFFFFFL));
        try {
            // The first nonce was accepted for "peer"; this one has an earlier time half and must
            // throw NonceException.
            nonces.checkNonce("peer", true, (now - 1) << 32 | (-11 & 0xFFFFFFFFL));
            fail();
        } catch (NonceException expected) {
        }
    }
}
