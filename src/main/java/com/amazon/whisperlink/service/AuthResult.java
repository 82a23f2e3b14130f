/*
 * Carries an authorization outcome as a Thrift struct and reads it from or writes it to a
 * TProtocol: an AuthResultCode sent as its int value under id 1, and an int currentHighLevel under
 * id 2. The code counts as present when its reference is non-null. The level's presence is a
 * one-slot flag kept by the constructors, setters, clear and read. equals, hashCode, write and
 * toString use the level's value whatever its flag, while compareTo checks the flag first.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthResult implements TBase, Serializable {
    /**
     * Index of the level's presence flag; result needs no slot because null marks it absent.
     */
    private static final int __CURRENTHIGHLEVEL_ISSET_ID = 0;
    private static final TField RESULT_FIELD_DESC = new TField("result", TType.I32, (short) 1);
    private static final TField CURRENT_HIGH_LEVEL_FIELD_DESC = new TField("currentHighLevel", TType.I32, (short) 2);
    private boolean[] __isset_vector = new boolean[1];
    public int currentHighLevel;
    public AuthResultCode result;

    public AuthResult() {
    }

    /**
     * Marks the level as set; a null code is accepted and simply leaves result absent.
     */
    public AuthResult(AuthResultCode authResultCode, int currentHighLevel) {
        this();
        this.result = authResultCode;
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
    }

    public AuthResult(AuthResult other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        // The code reference is shared rather than copied; an AuthResultCode holds only a final
        // int, so sharing it is enough for a deep copy.
        if (other.result != null) {
            this.result = other.result;
        }
        this.currentHighLevel = other.currentHighLevel;
    }

    public AuthResult deepCopy() {
        return new AuthResult(this);
    }

    public void clear() {
        this.result = null;
        setCurrentHighLevelIsSet(false);
        this.currentHighLevel = 0;
    }

    public AuthResultCode getResult() {
        return this.result;
    }

    public void setResult(AuthResultCode authResultCode) {
        this.result = authResultCode;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    public void setResultIsSet(boolean value) {
        if (!value) {
            this.result = null;
        }
    }

    public int getCurrentHighLevel() {
        return this.currentHighLevel;
    }

    public void setCurrentHighLevel(int currentHighLevel) {
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
    }

    /**
     * Clears only the flag; the stored level still feeds equals, hashCode, write and toString.
     */
    public void unsetCurrentHighLevel() {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = false;
    }

    public boolean isSetCurrentHighLevel() {
        return this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID];
    }

    public void setCurrentHighLevelIsSet(boolean value) {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = value;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthResult) {
            return equals((AuthResult) obj);
        }
        return false;
    }

    public boolean equals(AuthResult other) {
        if (other == null) {
            return false;
        }
        boolean thisPresent = isSetResult();
        boolean otherPresent = other.isSetResult();
        // AuthResultCode does not override equals, so this compares references; it holds up
        // because read maps wire numbers to the shared constants through findByValue.
        if ((thisPresent || otherPresent) && (!thisPresent || !otherPresent || !this.result.equals(other.result))) {
            return false;
        }
        // The level is compared by value regardless of its presence flag.
        if (this.currentHighLevel == other.currentHighLevel) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        boolean isSetResult = isSetResult();
        hashCodeBuilder.append(isSetResult);
        if (isSetResult) {
            // Hashes the code's int rather than the object, because AuthResultCode inherits the
            // identity-based hashCode.
            hashCodeBuilder.append(this.result.getValue());
        }
        // A constant true sits in the level's presence slot, matching equals, which never checks
        // that flag.
        hashCodeBuilder.append(true);
        hashCodeBuilder.append(this.currentHighLevel);
        return hashCodeBuilder.toHashCode();
    }

    public int compareTo(Object obj) {
        int compareTo;
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        AuthResult authResult = (AuthResult) obj;
        compareTo = TBaseHelper.compareTo(isSetResult(), authResult.isSetResult());
        if (compareTo != 0) {
            return compareTo;
        }
        if (isSetResult()) {
            // Codes are ordered by their wire numbers, so SUCCESS (0) sorts before USER_REJECTED
            // (1).
            compareTo = TBaseHelper.compareTo(this.result.getValue(), authResult.result.getValue());
            if (compareTo != 0) {
                return compareTo;
            }
        }
        compareTo = TBaseHelper.compareTo(this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID], authResult.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]);
        if (compareTo != 0) {
            return compareTo;
        }
        // Both flags clear means the stored levels are not compared.
        if (this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]) {
            compareTo = TBaseHelper.compareTo(this.currentHighLevel, authResult.currentHighLevel);
            if (compareTo != 0) {
                return compareTo;
            }
        }
        return 0;
    }

    public void read(TProtocol tProtocol) throws TException {
        tProtocol.readStructBegin();
        while (true) {
            TField field = tProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                tProtocol.readStructEnd();
                validate();
                return;
            }
            short id = field.id;
            if (id != 1) {
                if (id != 2) {
                    TProtocolUtil.skip(tProtocol, field.type);
                } else if (field.type == TType.I32) {
                    this.currentHighLevel = tProtocol.readI32();
                    this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
                } else {
                    TProtocolUtil.skip(tProtocol, field.type);
                }
            } else if (field.type == TType.I32) {
                // findByValue returns null for a number outside 0 to 8, so an unrecognized code
                // such as 9 leaves result absent, and a later write omits field 1.
                this.result = AuthResultCode.findByValue(tProtocol.readI32());
            } else {
                TProtocolUtil.skip(tProtocol, field.type);
            }
            tProtocol.readFieldEnd();
        }
    }

    /**
     * Field 1 is written only when a code is held, but field 2 is always written, so the reader
     * always flags the level as set.
     */
    public void write(TProtocol tProtocol) throws TException {
        validate();
        tProtocol.writeStructBegin(new TStruct("AuthResult"));
        if (this.result != null) {
            tProtocol.writeFieldBegin(RESULT_FIELD_DESC);
            tProtocol.writeI32(this.result.getValue());
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldBegin(CURRENT_HIGH_LEVEL_FIELD_DESC);
        tProtocol.writeI32(this.currentHighLevel);
        tProtocol.writeFieldEnd();
        tProtocol.writeFieldStop();
        tProtocol.writeStructEnd();
    }

    /**
     * Prints the code through the toString it inherits, since AuthResultCode defines none, and
     * prints the level even when its flag is clear.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("AuthResult(");
        stringBuffer.append("result:");
        if (this.result == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.result);
        }
        stringBuffer.append(", ");
        stringBuffer.append("currentHighLevel:");
        stringBuffer.append(this.currentHighLevel);
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void validate() throws TException {
    }
}
