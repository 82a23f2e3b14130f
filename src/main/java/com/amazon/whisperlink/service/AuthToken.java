/*
 * Thrift struct for an authentication token, holding a hashed secret, a 64-bit nonce and optional
 * verified data under the field ids 1 to 3. Fields are read and written one by one; null strings
 * are left out of the encoding, while the nonce is always written.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthToken implements TBase, Serializable {
    private static final TField HASHED_SECRET_FIELD_DESC = new TField("hashedSecret", TType.STRING, (short) 1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short) 2);
    private static final TField VERIFIED_DATA_FIELD_DESC = new TField("verifiedData", TType.STRING, (short) 3);
    public String hashedSecret;
    public long nonce;
    public String verifiedData;

    public AuthToken() {
    }

    public AuthToken(String hashedSecret, long nonce) {
        this.hashedSecret = hashedSecret;
        this.nonce = nonce;
    }

    public String getVerifiedData() {
        return this.verifiedData;
    }

    public void setVerifiedData(String verifiedData) {
        this.verifiedData = verifiedData;
    }

    public boolean isSetVerifiedData() {
        return this.verifiedData != null;
    }

    /**
     * Objects of a different class are ordered by class name. Tokens of this class are ordered by
     * hashedSecret, with a null secret compared as the text "null".
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        return String.valueOf(this.hashedSecret).compareTo(String.valueOf(((AuthToken) obj).hashedSecret));
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.id == 1 && field.type == TType.STRING) {
                this.hashedSecret = iprot.readString();
            } else if (field.id == 2 && field.type == TType.I64) {
                this.nonce = iprot.readI64();
            } else if (field.id == 3 && field.type == TType.STRING) {
                this.verifiedData = iprot.readString();
            } else {
                // Skips unknown ids, and also known ids that carry a different type. Fields that
                // never arrive keep their current values, so the nonce stays 0 on a fresh token.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("AuthToken"));
        if (this.hashedSecret != null) {
            oprot.writeFieldBegin(HASHED_SECRET_FIELD_DESC);
            oprot.writeString(this.hashedSecret);
            oprot.writeFieldEnd();
        }
        // Written even when unset: new AuthToken("h", 5) encodes field 1 as "h", field 2 as 5 and
        // then the stop marker, and a default token encodes only the nonce 0.
        oprot.writeFieldBegin(NONCE_FIELD_DESC);
        oprot.writeI64(this.nonce);
        oprot.writeFieldEnd();
        if (this.verifiedData != null) {
            oprot.writeFieldBegin(VERIFIED_DATA_FIELD_DESC);
            oprot.writeString(this.verifiedData);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
