package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.jpake.JPAKEParticipant;
import org.bouncycastle.crypto.agreement.jpake.JPAKEPrimeOrderGroup;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound1Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Base class for implementing JPAKE
 */
public class JPakeBase {

    private static final String TAG = "JPakeBase";

    private String pin;
    private JPAKEParticipant participant;

    //participant id. Set it to client and server name in their respective classes
    private String name;
    private SecureRandom random;
    private Digest digest;

    private BigInteger keyingMaterial;

    /**
     * Starts the JPAKE operation
     *
     * @param clientOrServerName Client or server name here
     * @param passwordPin        Password PIN
     * @throws com.amazon.whisperlink.service.jpake.JPakeException In case of bad parameters or if already initialized
     */
    protected synchronized void startBase(String passwordPin, String clientOrServerName)
            throws JPakeException {
        Log.debug(TAG, "startBase name: " + clientOrServerName);
        if (null == passwordPin || null == clientOrServerName || passwordPin.isEmpty() ||
                clientOrServerName.isEmpty()) {
            throw new JPakeException("Bad parameters");
        } else if (null != pin || name != null) {
            throw new JPakeException("Already initialized");
        }
        pin = passwordPin;
        name = clientOrServerName;
        digest = new SHA1Digest();

        random = new SecureRandom();
        JPAKEPrimeOrderGroup group = new JPAKEPrimeOrderGroup(
                new BigInteger(
                        "90066455B5CFC38F9CAA4A48B4281F292C260FEEF01FD61037E56258" +
                                "A7795A1C7AD46076982CE6BB956936C6AB4DCFE05E6784586940CA54" +
                                "4B9B2140E1EB523F009D20A7E7880E4E5BFA690F1B9004A27811CD99" +
                                "04AF70420EEFD6EA11EF7DA129F58835FF56B89FAA637BC9AC2EFAAB" +
                                "903402229F491D8D3485261CD068699B6BA58A1DDBBEF6DB51E8FE34" +
                                "E8A78E542D7BA351C21EA8D8F1D29F5D5D15939487E27F4416B0CA63" +
                                "2C59EFD1B1EB66511A5A0FBF615B766C5862D0BD8A3FE7A0E0DA0FB2" +
                                "FE1FCB19E8F9996A8EA0FCCDE538175238FC8B0EE6F29AF7F642773E" +
                                "BE8CD5402415A01451A840476B2FCEB0E388D30D4B376C37FE401C2A" +
                                "2C2F941DAD179C540C1C8CE030D460C4D983BE9AB0B20F69144C1AE1" +
                                "3F9383EA1C08504FB0BF321503EFE43488310DD8DC77EC5B8349B8BF" +
                                "E97C2C560EA878DE87C11E3D597F1FEA742D73EEC7F37BE43949EF1A" +
                                "0D15C3F3E3FC0A8335617055AC91328EC22B50FC15B941D3D1624CD8" +
                                "8BC25F3E941FDDC6200689581BFEC416B4B2CB73", 16),
                new BigInteger("CFA0478A54717B08CE64805B76E5B14249A77A4838469DF7F7DC987EFCCFB11D", 16),
                new BigInteger("5E5CBA992E0A680D885EB903AEA78E4A45A469103D448EDE3B7ACCC5" +
                        "4D521E37F84A4BDD5B06B0970CC2D2BBB715F7B82846F9A0C393914C" +
                        "792E6A923E2117AB805276A975AADB5261D91673EA9AAFFEECBFA618" +
                        "3DFCB5D3B7332AA19275AFA1F8EC0B60FB6F66CC23AE4870791D5982" +
                        "AAD1AA9485FD8F4A60126FEB2CF05DB8A7F0F09B3397F3937F2E90B9" +
                        "E5B9C9B6EFEF642BC48351C46FB171B9BFA9EF17A961CE96C7E7A7CC" +
                        "3D3D03DFAD1078BA21DA425198F07D2481622BCE45969D9C4D6063D7" +
                        "2AB7A0F08B2F49A7CC6AF335E08C4720E31476B67299E231F8BD90B3" +
                        "9AC3AE3BE0C6B6CACEF8289A2E2873D58E51E029CAFBD55E6841489A" +
                        "B66B5B4B9BA6E2F784660896AFF387D92844CCB8B69475496DE19DA2" +
                        "E58259B090489AC8E62363CDF82CFD8EF2A427ABCD65750B506F56DD" +
                        "E3B988567A88126B914D7828E2B63A6D7ED0747EC59E0E0A23CE7D8A7" +
                        "4C1D2C2A7AFB6A29799620F00E11C33787F7DED3B30E1A22D09F1FBD" +
                        "A1ABBBFBF25CAE05A13F812E34563F99410E73B", 16));

        participant = new JPAKEParticipant(name, pin.toCharArray(), group, digest, random);
    }

    /**
     * Gets the current data for round 1 exchange
     *
     * @return An object of {@link JPAKERound1Data}
     */
    protected JPAKERound1Data getRound1Data() {
        Log.debug(TAG, name + " - getRound1Data");
        final JPAKERound1Payload payload = participant.createRound1PayloadToSend();
        final JPAKERound1Data data = new JPAKERound1Data();
        data.gx1 = payload.getGx1().toString();
        data.gx2 = payload.getGx2().toString();
        data.participantId = payload.getParticipantId();
        data.zkpX1 = new ArrayList<String>();
        for (int i = 0; i < payload.getKnowledgeProofForX1().length; i++) {
            data.zkpX1.add(payload.getKnowledgeProofForX1()[i].toString());
        }
        data.zkpX2 = new ArrayList<String>();
        for (int i = 0; i < payload.getKnowledgeProofForX2().length; i++) {
            data.zkpX2.add(payload.getKnowledgeProofForX2()[i].toString());
        }
        return data;
    }

    /**
     * Validate the round 1 exchanged data sent by the peer
     *
     * @param data An object of {@link JPAKERound1Data} received from the peer
     * @throws JPakeException JPakeException in case of error needs to be thrown
     */
    protected void validateRound1(JPAKERound1Data data) throws JPakeException {
        Log.debug(TAG, name + " - validateRound1");
        try {
            JPAKERound1Payload payload = getRound1Payload(data);
            participant.validateRound1PayloadReceived(payload);
        } catch (Exception e) {
            Log.debug(TAG, "validateRound1 EXCEPTION: ", e);
            throw new JPakeException("validateRound1 EXCEPTION: " + e.getMessage());
        }
    }

    private JPAKERound1Payload getRound1Payload(JPAKERound1Data data) {
        Log.debug(TAG, name + " - getRound1Payload");
        BigInteger[] knowledge1 = new BigInteger[data.zkpX1.size()];
        for (int i = 0; i < data.zkpX1.size(); i++) {
            knowledge1[i] = new BigInteger(data.zkpX1.get(i));
        }
        BigInteger[] knowledge2 = new BigInteger[data.zkpX2.size()];
        for (int i = 0; i < data.zkpX2.size(); i++) {
            knowledge2[i] = new BigInteger(data.zkpX2.get(i));
        }
        return new JPAKERound1Payload(data.participantId,
                new BigInteger(data.gx1), new BigInteger(data.gx2),
                knowledge1, knowledge2);
    }


    /**
     * Gets the current data for round 2 exchange
     *
     * @return An object of {@link JPAKERound2Data}
     */
    protected JPAKERound2Data getRound2Data() {
        Log.debug(TAG, name + " - getRound2Data");
        final JPAKERound2Payload payload = participant.createRound2PayloadToSend();
        final JPAKERound2Data data = new JPAKERound2Data();
        data.a = payload.getA().toString();
        data.participantId = payload.getParticipantId();
        data.zkpX2s = new ArrayList<String>();
        for (int i = 0; i < payload.getKnowledgeProofForX2s().length; i++) {
            data.zkpX2s.add(payload.getKnowledgeProofForX2s()[i].toString());
        }
        return data;
    }

    /**
     * Validate the round 2 exchanged data sent by the peer
     *
     * @param data An object of {@link JPAKERound2Data} received from the peer
     * @throws JPakeException JPakeException in case of error needs to be thrown
     */
    protected void validateRound2(JPAKERound2Data data) throws JPakeException {
        Log.debug(TAG, name + " - validateRound2");
        try {
            JPAKERound2Payload payload = getRound2Payload(data);
            participant.validateRound2PayloadReceived(payload);
        } catch (Exception e) {
            Log.debug(TAG, "validateRound2 EXCEPTION: ", e);
            throw new JPakeException("validateRound2 EXCEPTION: " + e.getMessage());
        }
    }

    private JPAKERound2Payload getRound2Payload(JPAKERound2Data data) {
        Log.debug(TAG, name + " - getRound2Payload");
        BigInteger[] knowledge = new BigInteger[data.zkpX2s.size()];
        for (int i = 0; i < data.zkpX2s.size(); i++) {
            knowledge[i] = new BigInteger(data.zkpX2s.get(i));
        }
        return new JPAKERound2Payload(data.participantId, new BigInteger(data.a), knowledge);
    }

    /**
     * Calculates the actual keying material for further payload transmission
     */
    protected void calculateKeyingMaterial() {
        Log.debug(TAG, name + " - calculateKeyingMaterial");
        keyingMaterial = participant.calculateKeyingMaterial();
    }

    private String deriveSessionKey(BigInteger keyingMaterial) throws JPakeException {
        if (null == keyingMaterial) {
            throw new JPakeException("keyingMaterial not calculated yet.");
        }
        return hmacSha256(keyingMaterial, pin);
    }

    private String hmacSha256(BigInteger keyingMaterial, String pin) throws JPakeException {
        byte[] key = pin.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            mac.update(keyingMaterial.toByteArray());
            byte[] bytes = mac.doFinal();
            return EncryptionUtil.base64Encode(bytes);
        } catch (Exception e) {
            throw new JPakeException(e.getMessage());
        }
    }

    /**
     * Validate a round 3 exchanged data
     *
     * @param data An object of {@link JPAKERound3Data} received from the peer
     * @throws JPakeException JPakeException in case of error needs to be thrown
     */
    protected void validateRound3(JPAKERound3Data data) throws JPakeException {
        Log.debug(TAG, name + " - validateRound3");
        try {
            JPAKERound3Payload payload = getRound3Payload(data);
            participant.validateRound3PayloadReceived(payload, keyingMaterial);
        } catch (Exception e) {
            Log.debug(TAG, "validateRound3 EXCEPTION: ", e);
            throw new JPakeException("validateRound3 EXCEPTION: " + e.getMessage());
        }
    }

    private JPAKERound3Payload getRound3Payload(JPAKERound3Data data) {
        Log.debug(TAG, name + " - getRound3Payload");
        return new JPAKERound3Payload(data.participantId, new BigInteger(data.macTag));
    }

    /**
     * Gets the obj containing the current data for round 3 exchange currently calculated
     *
     * @return An object of {@link JPAKERound3Data}
     */
    protected JPAKERound3Data getRound3Data() {
        Log.debug(TAG, name + " - getRound3Data");
        final JPAKERound3Payload payload = participant.createRound3PayloadToSend(keyingMaterial);
        final JPAKERound3Data data = new JPAKERound3Data();
        data.macTag = payload.getMacTag().toString();
        data.participantId = payload.getParticipantId();
        return data;
    }

    /**
     * Derives the key from the previously calculated keying material and the password pin
     *
     * @return String representing the derived key
     * @throws JPakeException Throws JPakeException in case of error
     */
    protected String getKeyBase() throws JPakeException {
        Log.debug(TAG, name + " - getKey");
        return deriveSessionKey(keyingMaterial);
    }

    /**
     * Helper method to log the byte array
     *
     * @param bytes The byte array
     * @return The String representation of the byte array
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reset the JPake data and initialize it for the next session
     */
    protected synchronized void reset() {
        name = null;
        pin = null;
    }
}
