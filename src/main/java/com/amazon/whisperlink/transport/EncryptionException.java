package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * Thrown when data cannot be encoded or hashed.
 */
public class EncryptionException extends TException {

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
