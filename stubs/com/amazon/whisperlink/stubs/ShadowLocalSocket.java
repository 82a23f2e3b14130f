/*
 * Host stand-in: a Robolectric shadow of android.net.LocalSocket, whose natives do not work under
 * Robolectric. It connects over a JDK 17 Unix-domain socket to the file that
 * ShadowLocalServerSocket binds for the same name. The peer is this process itself.
 */
package com.amazon.whisperlink.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        SocketChannel socket = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            socket.connect(ShadowLocalServerSocket.pathOf(endpoint.getName()));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        channel = socket;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /**
     * Android sets a receive timeout here and socket buffer sizes in the two setters below. This
     * stub ignores all three, so reads never time out.
     */
    @Implementation
    protected void setSoTimeout(int timeout) {
    }

    @Implementation
    protected void setSendBufferSize(int size) {
    }

    @Implementation
    protected void setReceiveBufferSize(int size) {
    }

    /**
     * Android gives the peer's pid, uid and gid. This stub always gives this process's pid and
     * uid, with gid 0.
     */
    @Implementation
    protected Credentials getPeerCredentials() {
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel socket = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                return socket.read(ByteBuffer.wrap(buf, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel socket = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buf, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(buf, off, len);
                while (buffer.hasRemaining()) {
                    socket.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("Socket not connected");
        }
        return channel;
    }
}
