/*
 * Checks, under Robolectric, that SecurityManagerFactory.init leaves a key store and a trust store
 * on disk and that a second init neither moves nor rewrites the key store. It then checks that the
 * factory's key and trust managers are enough for a TLS echo over loopback. One SSLContext serves
 * both ends, so the handshake only completes if the factory's trust managers accept the
 * certificate its own key managers present.
 */
package com.amazon.whisperlink.port.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerFactoryTest {

    @Test
    public void storesAreMadeOnceAndTheManagersCarryTls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecurityManagerFactory factory = SecurityManagerFactory.getInstance();
        factory.init(context);

        // the stores are kept for the process: an earlier platform start in this JVM may have made them
        File keyStore = KeyStoreGenerator.getKeyStorePath(context);
        assertTrue(keyStore.isFile() && KeyStoreGenerator.getTrustStorePath(context).isFile());
        assertEquals("keystores", keyStore.getParentFile().getName());
        // The bytes are read before the second init, so any rewrite of the key store fails the
        // array comparison below, even at the same path.
        byte[] stored = Files.readAllBytes(keyStore.toPath());
        factory.init(context);
        assertEquals(keyStore, KeyStoreGenerator.getKeyStorePath(context));
        assertArrayEquals(stored, Files.readAllBytes(keyStore.toPath()));

        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), factory.getTrustManagers(), null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 asks for any free port, and a backlog of 1 is enough for the single client;
        // binding to loopback keeps the listener off other interfaces.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            Thread echo = new Thread() {
                public void run() {
                    try (SSLSocket peer = (SSLSocket) server.accept()) {
                        // Reads one byte and writes it back plus one: the client sends 41 and
                        // expects 42, which shows data crossed the encrypted session in both
                        // directions.
                        peer.getOutputStream().write(peer.getInputStream().read() + 1);
                    } catch (Exception e) {
                        // the client's read fails instead
                    }
                }
            };
            echo.start();
            try (SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                OutputStream out = client.getOutputStream();
                InputStream in = client.getInputStream();
                out.write(41);
                assertEquals(42, in.read());
                // The peer principal is the subject of the certificate the server presented, which
                // comes from the factory's key managers, so this checks the subject of the
                // factory's own certificate.
                assertTrue(client.getSession().getPeerPrincipal().getName().contains("CN=WP"));
            }
        }
    }
}
