package com.amazon.whisperlink.util;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

/**
 * The call CallbackExecutor makes on the client of each registered callback.
 */
public interface CallbackExecutorHandler {

    void executeConnection(TServiceClient client) throws TException;
}
