package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * A platform failure with its type (the TTransportException codes), such as a connection to a
 * service that could not be opened.
 */
public class WPTException extends TTransportException {

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
