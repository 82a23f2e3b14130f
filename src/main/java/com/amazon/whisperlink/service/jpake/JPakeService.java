/*
 * Runs the server side of a three-round J-PAKE handshake as a Thrift service and hands the
 * negotiated key to a listener and to threads blocked in getKey. start must be called first; it
 * builds a fresh JPakeBase from the PIN and server id and clears all flags. A peer then calls
 * sendRound1Payload, sendRound2Payload and sendRound3Payload in order. Each round returns this
 * side's data and validates the peer's. Success in round 3, any round failure, or stop wakes
 * waiters on handshakeDoneLock.
 */
package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.service.securekeyexchange.SecureKeyExchangeListener;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Log;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class JPakeService extends DefaultService implements JPake.Iface {
    private static final String TAG = "JPakeService";
    /**
     * Monitor guarding the keyAvailable and handshakeFailed transitions, so a getKey caller
     * between its flag check and wait() cannot miss a notifyAll.
     */
    private final Object handshakeDoneLock = new Object();
    private JPakeBase jpake;
    private SecureKeyExchangeListener listener;
    private volatile boolean keyAvailable = false;
    /**
     * Not volatile, so it is read and written only while holding handshakeDoneLock.
     */
    private boolean handshakeFailed;
    private volatile boolean stop;
    /**
     * Reason passed to listener.onError; each round handler sets it just before calling
     * handshakeFailed.
     */
    private SecureKeyExchangeListener.SecureKeyExchangeError error = SecureKeyExchangeListener.SecureKeyExchangeError.NONE;

    public JPakeService() {
        super(null);
    }

    @Override
    public void onServerStart() {
        Log.debug(TAG, "onServerStart " + description.sid);
    }

    @Override
    public void onServerStop() {
        Log.debug(TAG, "onServerStop " + description.sid);
    }

    @Override
    public TProcessor createProcessor() {
        return new JPake.Processor<JPake.Iface>(this);
    }

    /**
     * Must be called before exposing this service to other devices.
     *
     * @param listener notified when the key is available or the handshake fails
     * @throws JPakeException
     */
    public void start(SecureKeyExchangeListener listener, String pin, String serverId) throws JPakeException {
        this.listener = listener;

        description = new JPakeServiceDescription();
        Log.info(TAG, "JPakeService " + description);

        jpake = new JPakeBase();
        jpake.startBase(pin, serverId);

        // Resetting the flags lets the same instance be started again after an earlier failure or
        // stop.
        handshakeFailed = false;
        keyAvailable = false;
        stop = false;
    }

    /**
     * Blocking call
     *
     * @return The key negotiated with the other party, or null if the service was stopped.
     * @throws JPakeException
     */
    public String getKey() throws JPakeException {
        // Failure is checked before key availability, so a failed handshake throws even if a
        // caller arrives late.
        synchronized (handshakeDoneLock) {
            if (handshakeFailed) {
                throw new JPakeException("Handshake failed.");
            }

            if (keyAvailable) {
                return jpake.getKeyBase();
            }

            if (stop) {
                // No clients, our service stopped.
                return null;
            }
            try {
                // Wait for key/fail
                while (!keyAvailable && !handshakeFailed && !stop) {
                    handshakeDoneLock.wait();
                }
            } catch (InterruptedException e) {
                Log.error(TAG, "Wait to get key interrupted");
                // Restores the interrupt flag that wait() cleared, so callers up the stack still
                // see the interrupt.
                Thread.currentThread().interrupt();
                throw new JPakeException("Wait to get key interrupted");
            }
            // After waking, stop takes precedence: if stop and key availability were both set,
            // null is returned rather than the key.
            if (stop) {
                // No clients, our service stopped.
                return null;
            }

            if (handshakeFailed) {

                throw new JPakeException("Handshake failed.");
            }

        }

        // Reached only when keyAvailable became true, so reading the key outside the lock is done
        // after the handshake completed.
        return jpake.getKeyBase();
    }

    @Override
    public JPAKERound1Data sendRound1Payload(JPAKERound1Data round1Data) throws TException, JPakeException {
        // handshakeFailed always rethrows, so the Thrift caller gets an exception and never a null
        // round1.
        JPAKERound1Data round1 = null;
        try {
            // This side's data is produced before the peer's is validated; a JPakeException or
            // IllegalStateException from either step fails the handshake.
            round1 = jpake.getRound1Data();
            jpake.validateRound1(round1Data);
        } catch (JPakeException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ROUND_FAILED;
            handshakeFailed("Round 1 failed", e);
        } catch (IllegalStateException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ILLEGAL_STATE;
            handshakeFailed("Round 1 Failed with IllegalStateException: " + e.getMessage());
        }
        return round1;
    }

    @Override
    public JPAKERound2Data sendRound2Payload(JPAKERound2Data round2Data) throws TException, JPakeException {
        JPAKERound2Data round2 = null;
        try {
            round2 = jpake.getRound2Data();
            jpake.validateRound2(round2Data);
            // Keying material is derived only after the peer's round 2 data passes validation.
            jpake.calculateKeyingMaterial();
        } catch (JPakeException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ROUND_FAILED;
            handshakeFailed("Round 2 failed", e);
        } catch (IllegalStateException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ILLEGAL_STATE;
            handshakeFailed("Round 2 Failed with IllegalStateException: " + e.getMessage());
        }
        return round2;
    }

    @Override
    public JPAKERound3Data sendRound3Payload(JPAKERound3Data round3Data) throws TException, JPakeException {
        JPAKERound3Data round3 = null;
        try {
            round3 = jpake.getRound3Data();
            jpake.validateRound3(round3Data);

            // The flag is set, waiters are woken, and the listener is called all under the lock,
            // so getKey callers and the listener see the key in one step.
            synchronized (handshakeDoneLock) {
                keyAvailable = true;

                handshakeDoneLock.notifyAll();
                if (listener != null) {
                    listener.onKeyAvailable(jpake.getKeyBase());
                }
            }

        } catch (JPakeException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ROUND_FAILED;
            handshakeFailed("Round 3 failed", e);
        } catch (IllegalStateException e) {
            error = SecureKeyExchangeListener.SecureKeyExchangeError.ILLEGAL_STATE;
            handshakeFailed("Round 3 Failed with IllegalStateException: " + e.getMessage());
        }
        return round3;
    }

    private void handshakeFailed(String msg) throws JPakeException {

        handshakeFailed(msg, new JPakeException(msg));
    }

    /**
     * Logs, marks the handshake failed, wakes getKey waiters, reports the current error to the
     * listener, then throws exp back to the round's caller.
     */
    private void handshakeFailed(String msg, JPakeException exp) throws JPakeException {
        Log.error(TAG, msg, exp);

        synchronized (handshakeDoneLock) {
            handshakeFailed = true;
            handshakeDoneLock.notifyAll();
            if (listener != null) {
                listener.onError(error);
            }
        }

        throw exp;
    }

    public void stop() {
        // stop is volatile and set before taking the lock; notifyAll needs the monitor, and
        // waiters re-check stop in their loop.
        stop = true;

        // in case getKey is waiting for handshake
        synchronized (handshakeDoneLock) {
            handshakeDoneLock.notifyAll();
        }
        jpake.reset();
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
