/*
 * Thrift stream transport over an Android local socket. It serves as a client that connects to a
 * named service and as the server-side wrapper of an accepted connection. A client instance starts
 * closed and gets its streams only when open connects. A server instance is configured and open
 * from construction. Reads and writes block for at most DEFAULT_TIMEOUT_BLOCK milliseconds at a
 * time and retry after a "Try again" failure, so the constructor's timeout becomes a count of such
 * retries. getPeerAppId maps the connected peer's user id to an app package.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalSocket extends TIOStreamTransport {

    /**
     * Milliseconds that one blocking read may wait before failing.
     */
    public static final int DEFAULT_TIMEOUT_BLOCK = 500;

    private static final String TAG = "TLocalSocket";

    protected LocalSocket socket_;

    protected String service;

    /**
     * Example: a timeout of 2000 gives 4 retries. Any timeout below 500 gives 0, which read and
     * write treat as no limit.
     */
    protected int numReads;

    protected boolean isClient;

    private static final int SEND_BUFFER_SIZE = 64 * 1024;

    private static final int RECEIVE_BUFFER_SIZE = 64 * 1024;

    /**
     * Volatile so that a close on one thread is seen by a read on another.
     */
    private volatile boolean open;

    public TLocalSocket(String service, int timeout) throws TTransportException {
        this(service, new LocalSocket(), timeout, true);
    }

    public TLocalSocket(String service, LocalSocket socket, int timeout) throws TTransportException {
        this(service, socket, timeout, false);
    }

    public TLocalSocket(String service, LocalSocket socket, int timeout, boolean isClient) throws TTransportException {
        socket_ = socket;
        this.numReads = timeout / DEFAULT_TIMEOUT_BLOCK;
        this.service = service;
        this.isClient = isClient;

        // An accepted socket is already connected and is set up at once; a client socket stays
        // closed until open connects it.
        if (!isClient) {
            init();
            open = true;
        } else {
            open = false;
        }
    }

    private void init() throws TTransportException {
        // Socket timeout
        try {
            // This per-read wait produces the "Try again" failures that the retry loops count.
            socket_.setSoTimeout(DEFAULT_TIMEOUT_BLOCK);
            socket_.setSendBufferSize(SEND_BUFFER_SIZE);
            socket_.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        } catch (IOException iox) {
            Log.warning(TAG, "Could not configure socket.", iox);
        }

        // Initialize input and output streams
        try {
            inputStream_ = socket_.getInputStream();
            outputStream_ = socket_.getOutputStream();
        } catch (IOException iox) {
            // Closes before throwing so a socket whose streams could not be obtained is released.
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() throws TTransportException {
        if (open) {
            throw new TTransportException(TTransportException.ALREADY_OPEN, "Socket already connected.");
        }
        try {
            LocalSocketAddress addressToConnectTo = new LocalSocketAddress(service);
            socket_.connect(addressToConnectTo);
            open = socket_.isConnected();
            if (!open) {
                close();
                throw new TTransportException(TTransportException.NOT_OPEN, "Unable to connect to client socket");
            }
            // Streams exist only after this step, so read or write before a successful open throws
            // NOT_OPEN.
            init();
        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (inputStream_ == null) {
            // Tells a transport that was closed (END_OF_FILE) apart from one that was never opened
            // (NOT_OPEN).
            if (!open) {
                throw new TTransportException(TTransportException.END_OF_FILE, "Socket was closed already");
            }
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot read from null inputStream");
        }
        int numRead = 0;
        do {
            try {
                // Returns after the first successful read, which may deliver fewer bytes than len.
                // A negative count means the peer closed.
                int lastRead = inputStream_.read(buf, off, len);
                if (lastRead < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE);
                }

                return lastRead;
            } catch (IOException ie) {
                // Upon read failure, re-try up to numReads times
                if ((numReads == 0 || numRead < numReads) && ie.getMessage().trim().equals("Try again")) {
                    // Only the "Try again" timeout message counts, and numRead is not reset within
                    // a call. With numReads 4, the fifth consecutive timeout ends the read with
                    // END_OF_FILE, and any other IOException ends it at once.
                    numRead++;
                } else {
                    Log.debug(TAG, "EOF reached after reading " + numReads + " times.");
                    throw new TTransportException(TTransportException.END_OF_FILE, ie.getMessage(), ie);
                }
            } catch (NullPointerException ne) {
                // A NullPointerException here is taken as the transport having been closed and is
                // reported as end of file.
                Log.error(TAG, "TLocalSocket is closed, and input stream is null");
                throw new TTransportException(TTransportException.END_OF_FILE);
            }
        } while (true);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (outputStream_ == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot write to null outputStream");
        }
        // Writes share the read retry budget but end in NOT_OPEN rather than END_OF_FILE, and the
        // failure message is compared without trimming.
        int numRead = 0;
        do {
            try {
                outputStream_.write(buf, off, len);
                break;
            } catch (IOException e) {
                // Upon write failure, re-try up to numReads times
                if ((numReads == 0 || numRead < numReads) && e.getMessage().equals("Try again")) {
                    numRead++;
                } else {
                    throw new TTransportException(TTransportException.NOT_OPEN, e);
                }
            } catch (NullPointerException ne) {
                Log.error(TAG, "TLocalSocket is closed, and output stream is null");
                throw new TTransportException(TTransportException.NOT_OPEN);
            }
        } while (true);
    }

    /**
     * Flushes the output stream if present, then closes the streams and the socket.
     */
    @Override
    public void close() {
        // Cleared first so reads that race with the close report end of file.
        open = false;
        try {
            if (outputStream_ != null) {
                // Flushes before the streams close so buffered output is sent; a flush failure is
                // only logged and the close continues.
                flush();
            }
        } catch (TTransportException e) {
            Log.warning(TAG, "Failed to flush stream", e);
        }

        super.close();

        if (this.socket_ != null) {
            try {
                socket_.close();
            } catch (IOException iox) {
                Log.warning(TAG, "Could not close socket.", iox);
            }
        }
    }

    public String getPeerAppId() {
        String peerName = null;
        try {
            // The user id comes from the connected peer's socket credentials, which is why this
            // works only on a connected socket.
            int uid = socket_.getPeerCredentials().getUid();

            AndroidApplicationContext applicationContext = PlatformManager.getPlatformManager()
                    .getFeature(AndroidApplicationContext.class);
            PackageManager packageManager = applicationContext.getAndroidContext().getPackageManager();
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                // Several packages can share one user id, and only the first is used. The result
                // is null on any failure.
                peerName = packages[0];
            } else {
                Log.error(TAG, "Unable to get peer package name on LocalSocket");
            }
        } catch (Exception e) {
            Log.error(TAG, "Unable to get peer credentials or name for uid on LocalSocket", e);
        }

        return peerName;
    }

}
