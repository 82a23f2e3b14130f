/*
 * Runs the client half of a three-round key exchange against a remote server, reached over a
 * Thrift connection. doExchange first connects, retrying until a time limit runs out. It then
 * sends each round's local data from the base class and validates the reply the server returns.
 * Between rounds 2 and 3 it computes the keying material, and after round 3 it derives the session
 * key. A volatile stop flag is shared with stop(): the retry loop and the checks between rounds
 * read it. Base state is reset after every exchange so that the next exchange can start again.
 */
package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeClient;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeException;
import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;

import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * Implementation of the JPake client to initiate a connection to JPakeServer
 * given its Device object. One participant works as client and the other as
 * server.
 */
public class JPakeClientImpl extends JPakeBase implements SecureKeyExchangeClient {
    private static final String TAG = "JPakeClient";

    /**
     * How long to keep trying to connect to the server.
     */
    private static final long CONNECT_TIMEOUT_MSEC = TimeUnit.SECONDS.toMillis(10);

    /**
     * How long to wait between retries when JPake fails to connect.
     */
    private static final long TIME_BETWEEN_RETRIES_MSEC = TimeUnit.SECONDS.toMillis(1);

    /**
     * Written by stop() on one thread and read by the exchange thread, so volatile makes the
     * change visible without locking.
     */
    private volatile boolean stopping = false;
    /**
     * Monitor that retryConnect waits on between attempts, so that stop() can wake it early.
     */
    private final Object retryConnectLock = new Object();

    private Connection<JPake.Iface, JPake.Client> connection;

    @Override
    public String exchangeKey(SecureKeyExchangeListener listener, Device serverDevice, String pin,
                              String clientId, String clientDeviceId) throws SecureKeyExchangeException {
        try {
            return doExchange(listener, serverDevice, pin, clientId);
        } finally {
            // reset clears the name and pin; without it, the next startBase would throw "Already
            // initialized".
            reset();
        }
    }

    private String doExchange(SecureKeyExchangeListener listener, Device serverDevice, String pin,
                              String clientId) throws SecureKeyExchangeException {

        JPakeServiceDescription description = new JPakeServiceDescription();
        //The JPake interface is used to communicate between the client and the server
        JPake.Iface jpake;
        // Stays 0 until startBase succeeds, so a bad pin or empty client id is reported as a
        // failure in round 0.
        int round = 0;
        try {
            //Connect client JPake with server
            connection =
                    new Connection<JPake.Iface, JPake.Client>(serverDevice, description,
                            new JPake.Client.Factory());

            // With 1000 ms between retries and a 10000 ms limit, the timeout falls by 1000 after
            // each failure and reaches 0 after the tenth, so at most 10 connects are tried.
            jpake = retryConnect(connection, TIME_BETWEEN_RETRIES_MSEC, CONNECT_TIMEOUT_MSEC);
        } catch (TException e) {
            Log.error(TAG, "Failed to connect to JPake service.", e);
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.FAILED_TO_CONNECT);
            }
            throw new SecureKeyExchangeException("Failed to connect to " + description, e);
        } catch (InterruptedException e) {
            Log.error(TAG, "Failed to connect to JPake service, got interrupted.", e);
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.FAILED_TO_CONNECT);
            }
            throw new SecureKeyExchangeException("Got interrupted trying to connect to " +
                "JPake service.", e);
        }

        try {
            //Start JPAKE client
            startBase(pin, clientId);
            round = 1;

            //Perform round1 validation
            doRound1Exchange(jpake);

            //Check if stopped jpake process
            if (isStopping(listener)) {
                // The listener has already been told STOPPED by isStopping; the finally block
                // still closes the connection.
                return null;
            }

            round = 2;

            //Perform round2 validation
            doRound2Exchange(jpake);

            //Check if stopped jpake process
            if (isStopping(listener)) {
                return null;
            }

            //If there is no exception in round1 and round2, calculate keying material
            //for future use
            calculateKeyingMaterial();

            // Keying material was computed just above because both the outgoing round-3 data and
            // the check of the server's round-3 reply use it.
            round = 3;

            //Perform round3 validation
            doRound3Exchange(jpake);

            //Get session key
            String key = getKeyBase();
            if (listener != null) {
                listener.onKeyAvailable(key);
            }
            return key;

        } catch (JPakeException e) {
            // Any JPakeException, whether from startBase or from rejecting the server's payload,
            // is reported to the listener as BAD_PIN.
            Log.error(TAG, "JPake failed to validate round " + round + " on server", e);
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.BAD_PIN);
            }
            throw new SecureKeyExchangeException("JPake failed to validate round "
                    + round + " on server", e);
        } catch (TException e) {
            Log.error(TAG, "Failed to send JPake message for round " + round, e);
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.ROUND_FAILED);
            }
            throw new SecureKeyExchangeException("Failed to send JPake message for round " + round
                    + ".\n", e);
        } catch (IllegalStateException e) {
            Log.error(TAG, "Round " + round + " Failed.", e);
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.ILLEGAL_STATE);
            }
            throw new SecureKeyExchangeException("Round " + round + " Failed.", e);
        } finally {
            // Runs on success, on failure and on an early return after a stop.
            connection.close();
        }
    }

    private boolean isStopping(SecureKeyExchangeListener listener) {
        if (stopping) {
            // we were stopped, bail out now
            Log.info(TAG, "Stopped.");
            if (listener != null) {
                listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.STOPPED);
            }
            return true;
        }
        return false;
    }

    private void doRound1Exchange(JPake.Iface jpake) throws JPakeException, TException {
        // A single blocking call sends this side's payload, and the server's payload comes back as
        // the return value, which is then validated.
        validateRound1(jpake.sendRound1Payload(getRound1Data()));
    }

    private void doRound2Exchange(JPake.Iface jpake) throws JPakeException, TException {
        validateRound2(jpake.sendRound2Payload(getRound2Data()));
    }

    private void doRound3Exchange(JPake.Iface jpake) throws JPakeException, TException {
        validateRound3(jpake.sendRound3Payload(getRound3Data()));
    }

    @Override
    public void exchangeKeyAsync(final SecureKeyExchangeListener listener,
                                 final Device serverDevice, final String pin, final String clientId, final String clientDeviceId) {
        // doExchange runs on a new thread, and reset runs in that thread's finally so the base
        // state is cleared whatever the outcome.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doExchange(listener, serverDevice, pin, clientId);
                } catch (SecureKeyExchangeException e) {
                    // doExchange has told the listener
                    Log.error(TAG, "exchangeKeyAsync failed", e);
                } catch (Exception e) {
                    // Anything other than SecureKeyExchangeException has not been reported yet, so
                    // the listener gets FAILED here.
                    Log.error(TAG, "exchangeKeyAsync failed", e);
                    if (listener != null) {
                        listener.onError(SecureKeyExchangeListener.SecureKeyExchangeError.FAILED);
                    }
                } finally {
                    reset();
                }
            }
        });
        thread.start();
    }

    @Override
    public void stop() {
        synchronized (retryConnectLock) {
            // Setting the flag while holding the lock, then calling notifyAll, wakes a retry that
            // is waiting; the loop then sees the flag and exits.
            stopping = true;
            retryConnectLock.notifyAll();
        }
    }

    public JPake.Iface retryConnect(Connection<JPake.Iface, JPake.Client> connection,
                                           long msecBetweenRetry, long timeout) throws TException, InterruptedException {
        TException lastError = null;
        // Only a TException leads to a retry; any other exception from connect leaves this method
        // at once.
        while (timeout > 0 && !stopping) {
            try {
                return connection.connect();
            } catch (TException e) {
                lastError = e;
                synchronized (retryConnectLock) {
                    // The monitor must be held to wait. An early wake-up from stop() still
                    // subtracts the full interval.
                    retryConnectLock.wait(msecBetweenRetry);
                    timeout -= msecBetweenRetry;
                }
            }
        }

        // If stop() was called before the first attempt, there is no error to rethrow, so a
        // generic TException is thrown.
        if (lastError != null) {
            throw lastError;
        }
        throw new TException("Failed to conncet.");
    }
}
