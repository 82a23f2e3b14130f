/*
 * Thrift server transport that listens on an Android local socket named by a service string. Each
 * accepted connection is wrapped in a TLocalSocket carrying the client timeout given at
 * construction. The socket is bound in the constructor, so listen has nothing to do. close and
 * interrupt tear the socket down and wake a thread blocked in accept.
 */
package com.amazon.whisperlink.port.android.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalServerSocket extends TServerTransport {

    private static final String TAG = "TLocalServerSocket";

    private LocalServerSocket serverSocket_ = null;

    /**
     * Passed to every accepted TLocalSocket, which turns it into a read and write retry count.
     */
    private int clientTimeout_ = 0;

    public TLocalServerSocket(String service, int clientTimeout) throws TTransportException {
        Log.debug(TAG, "creating server socket");
        if (service == null) {
            throw new NullPointerException("service name cannot be null.");
        }
        clientTimeout_ = clientTimeout;
        try {
            serverSocket_ = new LocalServerSocket(service);
        } catch (IOException ioe) {
            serverSocket_ = null;
            ioe.printStackTrace();
            throw new TTransportException("Could not create ServerSocket on '" + service + "'.");
        }
    }

    @Override
    public void close() {
        final LocalServerSocket serverSocket = serverSocket_;
        if (serverSocket != null) {
            try {
                final LocalSocketAddress localSocketAddress = serverSocket.getLocalSocketAddress();

                // Try to connect to server socket to close it
                final LocalSocket localSocket = new LocalSocket();
                // Connecting a throwaway client gives a thread blocked in accept a connection to
                // return with, so that thread can notice the close.
                localSocket.connect(localSocketAddress);
                localSocket.close();

                if (serverSocket_ != null) {
                    serverSocket_.close();
                } else {
                    Log.error(TAG, "Server socket interrupted, server socket is null");
                }
            } catch (IOException ioe) {
                Log.error(TAG, "Could not close server socket.", ioe);
            } finally {
                // Cleared on every path, so later acceptImpl calls throw NOT_OPEN and repeated
                // close calls do nothing.
                serverSocket_ = null;
            }
        }
    }

    @Override
    public void listen() throws TTransportException {
    }

    @Override
    public void interrupt() {
        close();
    }

    @Override
    protected TLocalSocket acceptImpl() throws TTransportException {
        final LocalServerSocket serverSocket = serverSocket_;
        if (serverSocket == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No underlying server socket.");
        }

        try {
            final LocalSocket socket = serverSocket.accept();

            // A null field after accept returns means close ran meanwhile, so the wake-up
            // connection is dropped and null is returned instead of a transport.
            if (serverSocket_ == null) {
                return null;
            }

            // The accepted transport is named after the server's own socket address, so its
            // service string matches the server's name.
            return new TLocalSocket(
                    serverSocket_.getLocalSocketAddress().getName(), socket, clientTimeout_);
        } catch (IOException iox) {
            throw new TTransportException(iox);
        }
    }
}
