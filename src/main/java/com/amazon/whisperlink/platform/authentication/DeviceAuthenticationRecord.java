package com.amazon.whisperlink.platform.authentication;

/**
 * The secret shared with another device and the highest level it was authenticated at.
 */
public class DeviceAuthenticationRecord {
    public final String secret;
    public final int highestLevel;
    /**
     * True when this device made the secret (it answered the authentication).
     */
    public final boolean createdLocally;

    public DeviceAuthenticationRecord(String secret, int highestLevel, boolean createdLocally) {
        this.secret = secret;
        this.highestLevel = highestLevel;
        this.createdLocally = createdLocally;
    }
}
