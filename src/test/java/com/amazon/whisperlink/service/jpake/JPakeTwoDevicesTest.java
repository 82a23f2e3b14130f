/*
 * Launches a second JVM running StartDevice with Server as its task, and reads the device's uuid
 * and inet route from its standard output until it prints "ready", building a Device from them.
 * The test then opens a connection to that device's JPake service with EXTERNAL_ENCRYPTION to
 * check the transport's public keys, runs a PIN exchange with JPakeClientImpl, and expects the
 * child to print the same key. Both processes follow this line format, so the words and order
 * printed there must stay in step with what the loop here parses.
 */
package com.amazon.whisperlink.service.jpake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.amazon.whisperlink.StartDevice;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.util.Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PIN pairing between two devices: the server is a second process started with the README's
 * start command, reached over "inet" on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class JPakeTwoDevicesTest {
    /**
     * Kept in a field so tearDown can destroy the child when the test fails early; it is set to
     * null after a clean exit.
     */
    private Process device;

    /**
     * Run in the second device: serves JPake and prints the key it gets.
     */
    public static class Server implements Runnable {
        @Override
        public void run() {
            try {
                JPakeServerImpl server = new JPakeServerImpl();
                // The server's listener is null; its result reaches the parent only through
                // standard output.
                server.start(null, "2468", "server");
                // Printed after start returns, and it ends the parent's reading loop, so the
                // client connects only once the service is up.
                System.out.println("ready");
                // getKey blocks until the parent's exchange ends, then the key is printed for the
                // parent to compare.
                System.out.println("key " + server.getKey());
            } catch (Exception e) {
                // A failure is printed in place of the key line, so the parent's comparison shows
                // it.
                System.out.println("failed " + e);
            }
        }
    }

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.destroy();
        }
        PlatformCoreManager.stop();
    }

    @Test
    public void pinPairingBetweenTwoDevices() throws Exception {
        // The child uses this JVM's java binary and class path with Robolectric's preinstrumented
        // jars turned off; its stderr is passed through so its errors appear in this test's
        // output.
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                StartDevice.class.getName(), Server.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        Device server = new Device();
        // A null line means the child's output ended before "ready", which fails the assertion
        // instead of looping forever.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            assertNotNull("second device ended", line);
            String[] words = line.split(" ");
            if (words[0].equals("uuid")) {
                server.setUuid(words[1]);
            } else if (words[0].equals("route") && words[1].equals("inet")) {
                Route route = new Route();
                route.setIpv4(words[2]);
                route.setUnsecurePort(Integer.parseInt(words[3]));
                route.setSecurePort(Integer.parseInt(words[4]));
                server.putToRoutes("inet", route);
            }
        }

        Description secure = new JPakeServiceDescription();
        secure.security = Security.EXTERNAL_ENCRYPTION.getValue();
        Connection<JPake.Iface, JPake.Client> tls = new Connection<>(server, secure, new JPake.Client.Factory());
        tls.connect();
        // The connection made with EXTERNAL_ENCRYPTION must expose a local public key that differs
        // from the remote one.
        assertNotNull(tls.getWhisperLinkTransport().getLocalPublicKey());
        assertNotEquals(tls.getWhisperLinkTransport().getLocalPublicKey(),
                tls.getWhisperLinkTransport().getRemotePublicKey());
        tls.close();

        JPakeTest.Heard heard = new JPakeTest.Heard();
        // The exchange goes over the route read from the child; the child's next line must print
        // the same key.
        String key = new JPakeClientImpl().exchangeKey(heard, server, "2468", "client", "client-device");
        assertEquals("key " + key, out.readLine());
        assertEquals("[key " + key + "]", heard.events.toString());
        // The child's stdin is closed and its exit code must be 0; clearing the field keeps
        // tearDown from destroying a process that already ended.
        device.getOutputStream().close();
        assertEquals(0, device.waitFor());
        device = null;
    }
}
