package com.amazon.whisperlink.platform;

import org.apache.thrift.TException;

/**
 * The account of this device. Each proof is bound to the keys of both ends of the secure
 * transport, always in the order initiator key, responder key, and to the nonce.
 */
public interface AccountInfoProvider {

    /**
     * @return the proof of this device's household, null when the device has none
     */
    String generateEncryptedHouseholdInfo(String initiatorKey, String responderKey, long nonce) throws TException;

    /**
     * @return the proof of this device's account, null when the device has none
     */
    String generateEncryptedAccountInfo(String initiatorKey, String responderKey, long nonce) throws TException;

    boolean sameHousehold(String hashed, String initiatorKey, String responderKey, long nonce) throws TException;

    boolean sameAccount(String hashed, String initiatorKey, String responderKey, long nonce) throws TException;
}
