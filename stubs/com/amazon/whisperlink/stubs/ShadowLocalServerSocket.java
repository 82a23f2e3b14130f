/*
 * Host stand-in: a Robolectric shadow of android.net.LocalServerSocket, whose natives do not work
 * under Robolectric. It listens on a JDK 17 Unix-domain socket: the abstract socket name becomes a
 * file in a directory under java.io.tmpdir made once per process (one process is one device).
 */
package com.amazon.whisperlink.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static Path directory;

    private ServerSocketChannel server;

    private LocalSocketAddress address;

    static synchronized UnixDomainSocketAddress pathOf(String name) throws IOException {
        if (directory == null) {
            directory = Files.createTempDirectory("unx");
            directory.toFile().deleteOnExit();
        }
        return UnixDomainSocketAddress.of(directory.resolve(name));
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        address = new LocalSocketAddress(name);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(pathOf(name));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        SocketChannel channel = server.accept();
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel;
        return socket;
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return address;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
        Files.deleteIfExists(pathOf(address.getName()).getPath());
    }
}
