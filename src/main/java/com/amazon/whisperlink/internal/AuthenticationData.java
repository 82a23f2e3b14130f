/*
 * Keeps a shared secret and a proven access level for each device, and uses them both to issue
 * HMAC tokens and to check tokens that arrive. When getToken finds no stored record that is good
 * enough, getDeviceRecord runs an exchange over an AuthDaemonExternal connection, and the remote
 * device answers it in authorize. In that exchange each side proves the guest (100), household
 * (1000) or account (1337) level with HMACs over the two transport public keys and a nonce, and
 * the responding side creates the secret. Records live in a concurrent map that is filled from the
 * storage provider at construction and written back on worker threads. The NonceManager is used on
 * every path: exchanges, tokens and revocations create, check or clear nonces under the device
 * uuid.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.AuthenticationUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

public class AuthenticationData {
    private static final String TAG = "AuthenticationData";
    /**
     * Fixed HMAC key for the guest-level proof. Both sides hash the two transport public keys with
     * it, so the proof depends on this transport and this nonce only.
     */
    private static final String GUEST_ACCESS_SECRET = "GuestSecret";
    /**
     * Static, so every instance shares it. It holds the uuids whose getToken is in progress, and
     * it is also the monitor that waiting threads use.
     */
    protected static final Set<String> authenticatingDevices = new HashSet<>(4);
    /**
     * Keyed by device uuid. Each record holds the shared secret, the highest proven level, and
     * whether this side created the secret. The map is concurrent because getToken, checkToken and
     * authorize read and write it without a common lock.
     */
    protected Map<String, DeviceAuthenticationRecord> records = new ConcurrentHashMap<>();
    private final NonceManager nonceManager;
    /**
     * Random for each instance. It is the secret for the local device's own internal route, so
     * that route needs no network exchange.
     */
    private final String internalRouteAuthSecret;

    public AuthenticationData(NonceManager nonceManager) {
        this.nonceManager = nonceManager;
        // Runs before any token call can use the map. With no platform manager the map stays
        // empty.
        loadRecordsFromDB();
        this.internalRouteAuthSecret = generateRandomSecret();
    }

    public AuthToken getTokenForDevice(Description description, Device device, boolean manualApproval, String packageName) throws TException, AuthorizationException {
        return getToken(description, device, manualApproval, packageName, false);
    }

    /**
     * The local device is passed as the target. isInternalRoute makes a missing or too-weak record
     * be built locally at level 1337, instead of by an exchange.
     */
    public AuthToken getTokenForInternalRoute(Description description, String packageName) throws TException, AuthorizationException {
        Log.debug(TAG, "getTokenForInternalRoute:" + description + ":" + packageName);
        return getToken(description, WhisperLinkUtil.getLocalDevice(false), false, packageName, true);
    }

    private AuthToken getToken(Description description, Device device, boolean manualApproval, String packageName, boolean isInternalRoute) throws TException, AuthorizationException {
        // Services that need verification or service encryption are refused before any lock is
        // taken or any record is read.
        if (WhisperLinkUtil.serviceRequiresVerification(description)) {
            Log.info(TAG, "Verified connections are not supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create VALIDATED token in this version.");
        } else if (WhisperLinkUtil.serviceRequiresEncryption(description)) {
            Log.info(TAG, "Service level encryption is not supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create SERVICE_ENCRYPTION token in this version.");
        } else {
            AuthToken token;
            int lowestLevel = WhisperLinkUtil.getLowestAuthenticationLevel(description).intValue();
            // When authData is non-empty it is folded into the token's HMAC below and decides
            // which token form is built.
            String authData = WhisperLinkUtil.buildVerificationData(description);
            // Only one authentication per device may run at a time
            synchronized (authenticatingDevices) {
                // The 40 second deadline counts from the first attempt, not from each wait. Since
                // wait has no timeout, the deadline is only checked after another thread's
                // notifyAll wakes this one.
                long currentTimeMillis = System.currentTimeMillis();
                boolean wasPreviouslyAuthenticating = true;
                while (wasPreviouslyAuthenticating) {
                    if (authenticatingDevices.contains(device.uuid)) {
                        try {
                            // notifyAll in the finally block of any getToken wakes every waiter,
                            // whatever device it was for, so the loop checks its own uuid again.
                            authenticatingDevices.wait();
                        } catch (InterruptedException e) {
                        }
                        if (System.currentTimeMillis() - currentTimeMillis > 40000) {
                            throw new AuthorizationException("Timed out waiting for authorize");
                        }
                    } else {
                        // Once the uuid is claimed here, the finally block below releases it on
                        // every exit, including exceptions.
                        authenticatingDevices.add(device.uuid);
                        wasPreviouslyAuthenticating = false;
                    }
                }
            }
            try {
                // A stored record is reused only if it has a secret and its level reaches the
                // service's minimum. For example, a record at 100 for a service whose lowest level
                // is 1000 forces a new exchange.
                DeviceAuthenticationRecord record = records.get(device.uuid);
                String secret = null;
                int highestLevel = 0;
                if (record != null) {
                    secret = record.secret;
                    highestLevel = record.highestLevel;
                }
                if (record == null || secret == null || highestLevel < lowestLevel) {
                    if (isInternalRoute) {
                        record = getDeviceRecordForInternalRoute();
                    } else {
                        // The old secret passed in does not survive: getDeviceRecord replaces it
                        // with the secret the remote device returns.
                        record = getDeviceRecord(device, secret, lowestLevel, manualApproval);
                    }
                    Log.debug(TAG, "Assigning shared secrets with device: " + device.uuid);
                    secret = record.secret;
                }
                // The nonce is registered under the target's uuid with the record's createdLocally
                // flag, and it travels inside the token so the receiver can check it.
                long nonce = this.nonceManager.createNonce(device.uuid, record.createdLocally);
                if (StringUtil.isEmpty(authData)) {
                    // Plain token: an HMAC over this device's uuid and then the target's uuid,
                    // keyed by the shared secret. checkToken on the target rebuilds it as sender
                    // uuid then its own uuid, which is the same order.
                    token = new AuthToken(EncryptionUtil.hmacEncrypt(new String[]{WhisperLinkUtil.getLocalDeviceUUID(), device.uuid}, nonce, secret.getBytes("UTF-8")), nonce);
                } else if (PlatformManager.getPlatformManager().isFeatureSupported(AmazonAccessLevel.class)) {
                    if (PlatformManager.getPlatformManager().getFeature(AmazonAccessLevel.class).isAmazonApplication(packageName)) {
                        // The HMAC also covers the data and its length. The data is set on the
                        // token in clear, so the receiver can parse it and rebuild the same HMAC.
                        // Only packages accepted by the access-level feature get this form.
                        token = new AuthToken(EncryptionUtil.hmacEncrypt(new String[]{WhisperLinkUtil.getLocalDeviceUUID(), device.uuid, authData, Integer.toString(authData.length())}, nonce, secret.getBytes("UTF-8")), nonce);
                        token.setVerifiedData(authData);
                    } else {
                        throw new AuthorizationException("Not an Amazon Signed App: " + packageName);
                    }
                } else {
                    throw new AuthorizationException("Amazon Access Level not Supported");
                }
            } catch (UnsupportedEncodingException e) {
                // Wraps the failure from getBytes("UTF-8"). The finally block still releases the
                // uuid.
                throw new EncryptionException(e);
            } finally {
                synchronized (authenticatingDevices) {
                    // Removal fails only if the uuid was not held. Either way notifyAll wakes
                    // every waiting getToken call.
                    if (!authenticatingDevices.remove(device.uuid)) {
                        Log.error(TAG, "Synchronization error in authenticate device!");
                    }
                    authenticatingDevices.notifyAll();
                }
            }
            return token;
        }
    }

    private DeviceAuthenticationRecord getDeviceRecordForInternalRoute() {
        Device local = WhisperLinkUtil.getLocalDevice(false);
        Log.debug(TAG, "getDeviceRecordForInternalRoute: " + local.uuid);
        // Always uses the same per-instance secret at level 1337, the highest level
        // isValidAuthLevel accepts, with createdLocally set to true.
        DeviceAuthenticationRecord newrec = new DeviceAuthenticationRecord(this.internalRouteAuthSecret, 1337, true);
        putRecord(local.uuid, newrec);
        return newrec;
    }

    private DeviceAuthenticationRecord getDeviceRecord(Device remoteDevice, String secret, int neededLevel, boolean manualApproval) throws NonceException, TException, AuthorizationException, EncryptionException {
        // Old nonces for the device are cleared first, so the outgoing nonce created next is the
        // one this exchange's proofs are built on.
        this.nonceManager.removeNonces(remoteDevice.uuid);
        long outgoingNonce = this.nonceManager.createNonce(remoteDevice.uuid, false);
        AccountInfoProvider localAccount = PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
        Connection<AuthDaemonExternal.Iface, AuthDaemonExternal.Client> client = null;
        String sslSecretA;
        String sslSecretB;
        ReturnAuthParameters retParams = null;
        try {
            client = new Connection<>(remoteDevice, AuthDaemonExternalService.SERVICE_DESCRIPTION, new AuthDaemonExternal.Client.Factory());
            AuthDaemonExternal.Iface connection = client.connect();
            Map<String, String> params = new HashMap<>(3);
            TWhisperLinkTransport transport = client.getWhisperLinkTransport();
            // Here A is the remote key and B the local key, so HMACs over {B, A} put the
            // initiator's key first. authorize names the keys the other way round, so both sides
            // hash the same order.
            sslSecretA = transport.getRemotePublicKey();
            sslSecretB = transport.getLocalPublicKey();
            // The level proofs are bound to two distinct transport keys. If a key is empty, or
            // both keys are identical, the exchange stops before any request is sent.
            if (StringUtil.isEmpty(sslSecretB) || StringUtil.isEmpty(sslSecretA) || sslSecretB.equals(sslSecretA)) {
                throw new AuthorizationException("Unable to create unique SSL transport");
            }
            // Each claimed level is keyed by its number as a string. The guest proof is always
            // added; the household and account proofs are added only when the account provider
            // returns a non-null value.
            params.put("100", EncryptionUtil.hmacEncrypt(new String[]{sslSecretB, sslSecretA}, outgoingNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")));
            String encryptedInfo = localAccount.generateEncryptedHouseholdInfo(sslSecretB, sslSecretA, outgoingNonce);
            if (encryptedInfo != null) {
                params.put("1000", encryptedInfo);
            }
            encryptedInfo = localAccount.generateEncryptedAccountInfo(sslSecretB, sslSecretA, outgoingNonce);
            if (encryptedInfo != null) {
                params.put("1337", encryptedInfo);
            }
            if (params.size() != 0) {
                AuthParameters authParams = new AuthParameters(params, outgoingNonce);
                authParams.setUseManualApproval(manualApproval);
                // This device is sent along with the request. manualApproval lets authorize on the
                // remote side wait for an acceptance, up to its own timeout.
                retParams = connection.authDevice(authParams, WhisperLinkUtil.getLocalDevice(false));
            }
        } catch (Exception e) {
            if (client != null) {
                client.close();
            }
            throw new TException(e);
        } catch (Throwable e) {
            if (client != null) {
                client.close();
            }
            throw e;
        }
        client.close();
        // authorize returns an empty ReturnAuthParameters when manual approval is not granted.
        // That result has no secret and ends the exchange here.
        if (retParams == null || retParams.secret == null) {
            Log.debug(TAG, "This device did not create shared secret with device: " + WhisperLinkUtil.printDeviceUuid(remoteDevice));
            throw new AuthorizationException("Not authorized for any private access");
        }
        long incomingNonce = retParams.cnonce;
        // The reply's nonce must pass the NonceManager before any returned proof is examined.
        this.nonceManager.checkNonce(remoteDevice.uuid, false, incomingNonce);
        secret = retParams.secret;
        int highestLevel = 0;
        try {
            // Every returned level must verify with the reply's nonce, or the whole exchange
            // fails; unknown level numbers are only logged. highestLevel keeps the maximum, so
            // returning 100 and 1000 gives 1000 whatever the map's order.
            for (Map.Entry<String, String> ent : retParams.levels.entrySet()) {
                String hashedSecret = ent.getValue();
                switch (Integer.parseInt(ent.getKey())) {
                    case 100:
                        if (EncryptionUtil.hmacEncrypt(new String[]{sslSecretB, sslSecretA}, incomingNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")).equals(hashedSecret)) {
                            if (highestLevel < 100) {
                                highestLevel = 100;
                                break;
                            }
                            break;
                        }
                        Log.error(TAG, "Secrets for Guest level do not match! Possible hack attempt.");
                        throw new AuthorizationException("Illegal returned secret");
                    case 1000:
                        if (localAccount.sameHousehold(hashedSecret, sslSecretB, sslSecretA, incomingNonce)) {
                            if (highestLevel < 1000) {
                                highestLevel = 1000;
                                break;
                            }
                            break;
                        }
                        Log.error(TAG, "Secrets for Household level do not match! Possible hack attempt.");
                        throw new AuthorizationException("Illegal returned secret");
                    case 1337:
                        if (localAccount.sameAccount(hashedSecret, sslSecretB, sslSecretA, incomingNonce)) {
                            if (highestLevel < 1337) {
                                highestLevel = 1337;
                                break;
                            }
                            break;
                        }
                        Log.error(TAG, "Secrets for Account level do not match! Possible hack attempt.");
                        throw new AuthorizationException("Illegal returned secret");
                    default:
                        Log.warning(TAG, "Unknown account level ignored: " + ent.getKey());
                        break;
                }
            }
            // The responder computes the fingerprint as an HMAC of {its remote uuid, its own uuid}
            // under the new secret. That is this side's {local, remote} order, so a match shows
            // the secret is intact for this device pair.
            if (!EncryptionUtil.hmacEncrypt(new String[]{WhisperLinkUtil.getLocalDeviceUUID(), remoteDevice.uuid}, incomingNonce, secret.getBytes("UTF-8")).equals(retParams.fingerprint)) {
                Log.error(TAG, "Invalid fingerprint on secret exchange with device: " + WhisperLinkUtil.printDeviceUuid(remoteDevice));
                throw new AuthorizationException("Invalid secret exchange");
            }
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
        Log.debug(TAG, "Assigning shared secrets with device: " + remoteDevice.uuid);
        // createdLocally is false because the remote device created this secret.
        DeviceAuthenticationRecord newrec = new DeviceAuthenticationRecord(secret, highestLevel, false);
        // The record is stored even when its level is too low, so a later request with a lower
        // minimum can reuse it without another exchange.
        putRecord(remoteDevice.uuid, newrec);
        if (highestLevel >= neededLevel) {
            return newrec;
        }
        Log.debug(TAG, "This device does not have high enough auth level with device " + remoteDevice.uuid);
        Log.info(TAG, "Attempted level " + neededLevel + " vs. highest level " + highestLevel);
        throw new AuthorizationException("Not authorized at requested level");
    }

    private boolean isValidAuthLevel(int authLevel) {
        // Accepts exactly the four level numbers used in this class: 0, plus the three levels that
        // an exchange can prove.
        if (authLevel == 0
                || authLevel == 100
                || authLevel == 1000
                || authLevel == 1337) {
            return true;
        }
        return false;
    }

    /**
     * Builds a record without any exchange, using a fresh local secret and createdLocally set to
     * true, and replaces any record already stored for the uuid. A request for the local device is
     * refused by a log entry only, with no exception.
     */
    public void createTrustedAuthRecord(int authLevel, Device device) {
        if (device == null || device.uuid == null) {
            throw new IllegalArgumentException("Device/UUID cannot be null :" + WhisperLinkUtil.printDeviceUuid(device));
        } else if (isValidAuthLevel(authLevel)) {
            if (WhisperLinkUtil.getLocalDevice(false) != null
                    && WhisperLinkUtil.getLocalDevice(false).uuid.equals(device.uuid)) {
                Log.error(TAG, "Cannot add a trusted record for the local device: " + WhisperLinkUtil.printDeviceUuid(device));
            } else {
                Log.debug(TAG, "Force assigning shared secrets with device: " + device.uuid + ": at auth level :" + authLevel);
                putRecord(device.uuid, new DeviceAuthenticationRecord(generateRandomSecret(), authLevel, true));
            }
        } else {
            throw new IllegalArgumentException("Invalid Auth Level :" + authLevel);
        }
    }

    /**
     * 16 random bytes, Base64 encoded so the secret can be stored as text and later turned into an
     * HMAC key with getBytes("UTF-8").
     */
    private String generateRandomSecret() {
        byte[] randomBytes = new byte[16];
        EncryptionUtil.randomGenerator.nextBytes(randomBytes);
        return EncryptionUtil.base64Encode(randomBytes);
    }

    /**
     * Drops the record and clears the device's nonces. Returns false if there was no record; the
     * nonces are cleared anyway.
     */
    public boolean revokeToken(String uuid) {
        return removeRecord(uuid);
    }

    /**
     * Removes every record whose level is at least level. For example, level 1000 removes records
     * at 1000 and 1337 and keeps those at 0 and 100, while level 0 removes all of them. Entries
     * are removed through the iterator, which the concurrent map allows while other threads write.
     */
    public int revokeAll(int level) {
        int count = 0;
        Iterator<Map.Entry<String, DeviceAuthenticationRecord>> iterator = this.records.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DeviceAuthenticationRecord> entry = iterator.next();
            if (entry.getValue().highestLevel >= level) {
                String uuid = entry.getKey();
                // The storage removal is queued on a worker thread, so the count can be returned
                // before the database reflects it.
                removeRecordFromDB(uuid);
                this.nonceManager.removeNonces(uuid);
                iterator.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new map of uuid to level. Callers cannot change the records through it, and later
     * changes to the records do not show in it.
     */
    public synchronized Map<String, Integer> getCurrentLevels() {
        Map<String, Integer> levels;
        levels = new HashMap<>(this.records.size());
        for (Map.Entry<String, DeviceAuthenticationRecord> entry : this.records.entrySet()) {
            levels.put(entry.getKey(), entry.getValue().highestLevel);
        }
        return levels;
    }

    /**
     * Responder side of getDeviceRecord. It checks each level the caller claims, returns its own
     * proofs for the levels it can match, and creates and stores the shared secret.
     */
    public ReturnAuthParameters authorize(AuthParameters info, Device remoteDevice, long timeoutMS, TWhisperLinkTransport transport) throws EncryptionException, AuthorizationException {
        Log.debug(TAG, "Authorization request from  :" + WhisperLinkUtil.printDeviceUuid(remoteDevice) + ": channel :" + transport.getChannel());
        // Any earlier record is removed first. This also clears the device's nonces before the new
        // outgoing nonce is created.
        if (this.records.get(remoteDevice.uuid) != null) {
            Log.error(TAG, "Already Authenticated with that device! (removing old record)");
            removeRecord(remoteDevice.uuid);
        }
        int highestLevel = 0;
        AccountInfoProvider accountInfoProvider = null;
        // The account provider is fetched only when levels are claimed, because the loop below is
        // its only user.
        if (info.levels.size() != 0) {
            accountInfoProvider = PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
        }
        long outgoingNonce = this.nonceManager.createNonce(remoteDevice.uuid, true);
        // Here A is the local key and B the remote key, the reverse of getDeviceRecord, so {B, A}
        // puts the initiator's key first on both sides.
        String sslSecretA = transport.getLocalPublicKey();
        String sslSecretB = transport.getRemotePublicKey();
        if (StringUtil.isEmpty(sslSecretA) || StringUtil.isEmpty(sslSecretB) || sslSecretA.equals(sslSecretB)) {
            throw new AuthorizationException("Unable to create unique SSL transport");
        }
        Map<String, String> retLevels = new HashMap<>(info.levels.size());
        long incomingNonce = info.nonce;
        // The caller's nonce must pass before any claim is examined.
        this.nonceManager.checkNonce(remoteDevice.uuid, true, incomingNonce);
        GuestAccountInfoProvider guestInfoProvider = null;
        if (PlatformManager.getPlatformManager().isFeatureSupported(GuestAccountInfoProvider.class)) {
            guestInfoProvider = PlatformManager.getPlatformManager().getFeature(GuestAccountInfoProvider.class);
        }
        boolean newSecret = false;
        for (Map.Entry<String, String> ent : info.levels.entrySet()) {
            String hashedSecret = ent.getValue();
            // Unlike getDeviceRecord, a claim that fails to verify is skipped here rather than
            // failing the call. A key that is not a number makes parseInt throw
            // NumberFormatException.
            switch (Integer.parseInt(ent.getKey())) {
                case 100:
                    // The guest level needs three things: the guest provider, either a private
                    // connection on this channel or granted guest privileges, and a matching
                    // proof.
                    if (guestInfoProvider == null) {
                        break;
                    }
                    try {
                        if (guestInfoProvider.connectedPrivately(transport.getChannel(), remoteDevice) || guestInfoProvider.hasGuestPrivileges(remoteDevice)) {
                            if (EncryptionUtil.hmacEncrypt(new String[]{sslSecretB, sslSecretA}, incomingNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")).equals(hashedSecret)) {
                                // The reply proof hashes the same key order under this side's
                                // outgoing nonce, which getDeviceRecord checks against the cnonce
                                // of the reply.
                                retLevels.put(ent.getKey(), EncryptionUtil.hmacEncrypt(new String[]{sslSecretB, sslSecretA}, outgoingNonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")));
                                newSecret = true;
                                if (highestLevel < 100) {
                                    highestLevel = 100;
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new EncryptionException(e);
                    }
                    break;
                case 1000:
                    try {
                        if (accountInfoProvider.sameHousehold(hashedSecret, sslSecretB, sslSecretA, incomingNonce)) {
                            retLevels.put(ent.getKey(), accountInfoProvider.generateEncryptedHouseholdInfo(sslSecretB, sslSecretA, outgoingNonce));
                            newSecret = true;
                            if (highestLevel < 1000) {
                                highestLevel = 1000;
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                case 1337:
                    try {
                        if (accountInfoProvider.sameAccount(hashedSecret, sslSecretB, sslSecretA, incomingNonce)) {
                            String accountInfo = accountInfoProvider.generateEncryptedAccountInfo(sslSecretB, sslSecretA, outgoingNonce);
                            if (accountInfo == null) {
                                // A matched account that then yields no info becomes an
                                // AuthorizationException through the catch below.
                                throw new TException("Amazon Account became null after validating keys similar");
                            }
                            retLevels.put(ent.getKey(), accountInfo);
                            newSecret = true;
                            if (highestLevel < 1337) {
                                highestLevel = 1337;
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                default:
                    Log.warning(TAG, "Unknown account level ignored: " + ent.getKey());
                    break;
            }
        }
        // At least one level matched. A fresh secret is stored with createdLocally set to true,
        // and it is returned with the matched levels, the outgoing nonce, and a fingerprint HMAC
        // over {caller uuid, this uuid}.
        if (newSecret) {
            String outgoingSecret = generateRandomSecret();
            try {
                putRecord(remoteDevice.uuid, new DeviceAuthenticationRecord(outgoingSecret, highestLevel, true));
                return new ReturnAuthParameters(retLevels, outgoingNonce, outgoingSecret, EncryptionUtil.hmacEncrypt(new String[]{remoteDevice.uuid, WhisperLinkUtil.getLocalDeviceUUID()}, outgoingNonce, outgoingSecret.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        }
        // No level matched and manual approval was requested. With a guest provider, the request
        // is queued and this thread waits up to timeoutMS; on acceptance the call repeats with a
        // timeout of 0, so it cannot wait a second time. Otherwise an empty result with no secret
        // is returned and no record is stored.
        if (info.isSetUseManualApproval() && info.isUseManualApproval()) {
            if (guestInfoProvider != null) {
                guestInfoProvider.addNewRequest(remoteDevice);
                Log.debug(TAG, "No authorization found, waiting for manual acceptance");
                if (timeoutMS > 0 && guestInfoProvider.listenForRequest(remoteDevice, timeoutMS)) {
                    return authorize(info, remoteDevice, 0, transport);
                }
            }
            return new ReturnAuthParameters();
        }
        // No level matched and no approval was requested. A record at level 0 is still created, so
        // the caller gets a secret that only passes services whose lowest level is 0.
        String outgoingSecret = generateRandomSecret();
        try {
            putRecord(remoteDevice.uuid, new DeviceAuthenticationRecord(outgoingSecret, highestLevel, true));
            return new ReturnAuthParameters(retLevels, outgoingNonce, outgoingSecret, EncryptionUtil.hmacEncrypt(new String[]{remoteDevice.uuid, WhisperLinkUtil.getLocalDeviceUUID()}, outgoingNonce, outgoingSecret.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Receiver side of a token from getToken. The checks run in order: the service, the stored
     * record, the level, any verified data, the HMAC, the signing match, and then the nonce. The
     * first failure is returned as an AuthResult.
     */
    public AuthResult checkToken(AuthToken token, String sid, String uuid, int requiredLevel) throws AuthorizationException, EncryptionException, WPTException {
        AuthResult response;
        boolean amazonSigned = false;
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        Description description = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(sid, localDevice));
        // A non-null result from the description check decides the answer without looking at any
        // record.
        response = AuthenticationUtil.checkServiceDescription(description, requiredLevel);
        if (response != null) {
            return response;
        }
        DeviceAuthenticationRecord record = this.records.get(uuid);
        if (record == null) {
            Log.debug(TAG, "Can't find auth record for uuid=" + uuid);
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        }
        Log.debug(TAG, "Found record for uuid=" + uuid + ", createdLocally=" + record.createdLocally);
        String secret = record.secret;
        int authLevel = record.highestLevel;
        Log.debug(TAG, "checkToken: " + authLevel);
        if (secret == null) {
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        }
        // The record's level must reach the lowest level the service description accepts.
        if (authLevel < WhisperLinkUtil.getLowestAuthenticationLevel(description).intValue()) {
            Log.info(TAG, "Current access level " + authLevel + " less than requested level " + WhisperLinkUtil.getLowestAuthenticationLevel(description));
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, authLevel);
        }
        try {
            // The verified data is split into tags. sid must equal the service's sid, and aa
            // requires the app that owns the service to pass the access-level feature's check. ss
            // and any req- tag fail the token, and other tags are ignored.
            if (token.isSetVerifiedData() && !StringUtil.isEmpty(token.getVerifiedData())) {
                String authData = token.getVerifiedData();
                Iterator<Map.Entry<String, String>> iterator = parseVerifiedData(authData).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> ent = iterator.next();
                    String field = ent.getKey();
                    if ("sid".equals(field)) {
                        if (!description.sid.equals(ent.getValue())) {
                            Log.error(TAG, "Requested SID does not match the fingerprinted SID!");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        }
                    } else if ("aa".equals(field)) {
                        PlatformCoreManager pm = PlatformCoreManager.getPlatformManager();
                        if (!pm.isFeatureSupported(AmazonAccessLevel.class)) {
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        }
                        String packageName = null;
                        try {
                            packageName = pm.getRegistrar().getAppId(description.getSid());
                        } catch (TException e) {
                            Log.error(TAG, "Can't get package name, message=" + e.getMessage());
                        }
                        if (packageName == null || !pm.getFeature(AmazonAccessLevel.class).isAmazonApplication(packageName)) {
                            Log.error(TAG, "Unable to prove package is an Amazon signed app: " + packageName);
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        } else {
                            amazonSigned = true;
                        }
                    } else {
                        if ("ss".equals(field)) {
                            Log.error(TAG, "Service Signing unsupported in this version, failing authentication.");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        } else if (field.startsWith("req-")) {
                            Log.error(TAG, "Unknown required tag in verified data, failing authentication.");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        } else {
                            Log.error(TAG, "Unknown tag in verified header data, ignoring the data");
                        }
                    }
                }
                // The HMAC is rebuilt as sender uuid, local uuid, data and data length, which
                // matches getToken's order on the sender. A mismatch revokes the record, so the
                // sender must run a new exchange.
                if (!EncryptionUtil.hmacEncrypt(new String[]{uuid, WhisperLinkUtil.getLocalDeviceUUID(), authData, Integer.toString(authData.length())}, token.nonce, secret.getBytes("UTF-8")).equals(token.hashedSecret)) {
                    revokeToken(uuid);
                    Log.error(TAG, "Hashed secrets do not match for validated data, rejecting token! (data)" + authData + Integer.toString(authData.length()));
                    return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                }
            } else if (!EncryptionUtil.hmacEncrypt(new String[]{uuid, WhisperLinkUtil.getLocalDeviceUUID()}, token.nonce, secret.getBytes("UTF-8")).equals(token.hashedSecret)) {
                revokeToken(uuid);
                Log.error(TAG, "Hashed secrets do not match, rejecting token!");
                return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
            }
            // The service's signing requirement and the presence of a valid aa tag must agree in
            // both directions. A required but absent aa fails, and so does an aa for a service
            // that does not require it.
            if (WhisperLinkUtil.serviceRequiresAmazonSigning(description) != amazonSigned) {
                Log.error(TAG, "Expected both local (" + WhisperLinkUtil.serviceRequiresAmazonSigning(description) + ") and remote (" + amazonSigned + ") service to be an Amazon Signed App, failing authentication.");
                return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
            }
            try {
                boolean usedLocal = record.createdLocally;
                // For the local device's own uuid, the record's createdLocally flag is inverted
                // before the nonce check; for any other device the flag is used as stored.
                if (WhisperLinkUtil.isLocalDevice(uuid)) {
                    usedLocal = !usedLocal;
                }
                // The nonce is checked only after the HMAC and the signing check have passed.
                this.nonceManager.checkNonce(uuid, usedLocal, token.nonce);
            } catch (NonceException e) {
                Log.error(TAG, "Invalid Nonce", e);
                return new AuthResult(AuthResultCode.INVALID_NONCE, 0);
            }
            return new AuthResult(AuthResultCode.SUCCESS, authLevel);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Parses "key:value" pairs separated by commas. A pair with no
     * colon, or a colon first, is dropped. A duplicate key keeps its last value. The TreeMap
     * orders the keys, so "sid:abc,aa:1" is checked as aa, then sid.
     */
    private Map<String, String> parseVerifiedData(String verifiedData) {
        String[] fields = verifiedData.split(",");
        Map<String, String> fieldMap = new TreeMap<>();
        for (String field : fields) {
            int index = field.indexOf(':');
            if (index > 0) {
                fieldMap.put(field.substring(0, index), field.substring(index + 1));
            }
        }
        return fieldMap;
    }

    /**
     * The map is updated at once, and the storage write is queued on a worker thread. A storage
     * failure is only logged, so the map and the database can differ.
     */
    private boolean putRecord(final String uuid, final DeviceAuthenticationRecord record) {
        boolean changed = this.records.put(uuid, record) != record;
        if (changed) {
            ThreadUtils.runInWorker(new Runnable() {
                public void run() {
                    if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().replaceRecord(uuid, record)) {
                        Log.debug(AuthenticationData.TAG, "Error trying to replace DeviceAuthenticationRecord in db for " + uuid);
                    }
                }
            });
        } else {
            ThreadUtils.runInWorker(new Runnable() {
                public void run() {
                    if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().addRecord(uuid, record)) {
                        Log.debug(AuthenticationData.TAG, "Error trying to write DeviceAuthenticationRecord to db for " + uuid);
                    }
                }
            });
        }
        return changed;
    }

    private boolean removeRecord(String uuid) {
        boolean found = this.records.remove(uuid) != null;
        if (found) {
            removeRecordFromDB(uuid);
        }
        // Nonces are cleared whether or not a record existed.
        this.nonceManager.removeNonces(uuid);
        return found;
    }

    private void removeRecordFromDB(final String uuid) {
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                if (!PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().removeRecord(uuid)) {
                    Log.debug(AuthenticationData.TAG, "Error trying to remove DeviceAuthenticationRecord in db for " + uuid);
                }
            }
        });
    }

    /**
     * Called from the constructor while records is still empty, so every stored entry is copied in
     * as it is.
     */
    private void loadRecordsFromDB() {
        PlatformCoreManager pm = PlatformCoreManager.getPlatformManager();
        if (pm != null) {
            Map<String, DeviceAuthenticationRecord> recordsFromDB = pm.getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().getAllEntries();
            Log.debug(TAG, "Loading " + recordsFromDB.size() + " device authentication records from disk");
            this.records.putAll(recordsFromDB);
            return;
        }
        Log.warning(TAG, "No platform, cannot read a database.");
    }
}
