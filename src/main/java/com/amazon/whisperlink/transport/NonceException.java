package com.amazon.whisperlink.transport;

/**
 * Authorization exception thrown when a nonce is not valid. Keeps a count of
 * how many of these exceptions have been created.
 */
public class NonceException extends AuthorizationException {
    /**
     * Warning level that indicates we should send a new nonce, but do not
     * go as far as to signal there is a potential breach.
     */
    public final static int BAD_NONCE_WARNING = 0;
    /**
     * Warning level that indicates a nonce error and maybe a breach attempt.
     * No important operation should be allowed to continue.
     */
    public final static int BAD_NONCE_FATAL = 1;
    /**
     * Warning level that indicates a breach attempt. No operation should be
     * allowed to continue.
     */
    public final static int BAD_NONCE_ATTEMPTED_BREACH = 2;
    private static int exceptionsThrown = 0;
    private int errorLevel;

    public NonceException(String message) {
        super(message);
        NonceException.exceptionsThrown++;
        errorLevel = BAD_NONCE_WARNING;
    }

    public NonceException(String message, int errorLevel) {
        super(message);
        NonceException.exceptionsThrown++;
        this.errorLevel = errorLevel;
    }

    public int getErrorLevel() {
        return this.errorLevel;
    }

    public static void clearFailedNonce() {
        exceptionsThrown = 0;
    }

    public static int getFailedNonces() {
        return exceptionsThrown;
    }
}
