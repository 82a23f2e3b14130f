package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * Thrown when a device or caller is not authorized.
 */
public class AuthorizationException extends TException {

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
