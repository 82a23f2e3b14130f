/*
 * Holds a Thrift struct with three fields and moves it to and from any TProtocol through read and
 * write: a string-to-string map of levels (id 1), a 64-bit nonce (id 2) and a manual-approval flag
 * (id 3). The map counts as present when it is non-null. The two primitives record presence in a
 * shared two-slot boolean vector, which the setters, unsetters, read, the copy constructor and
 * clear all update. equals, hashCode, write and toString always use the nonce value, while
 * compareTo looks at the nonce value only when its flag is set.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthParameters implements TBase, Serializable {
    /**
     * Slot indexes into __isset_vector; the map field needs no slot because null already marks it
     * absent.
     */
    private static final int __NONCE_ISSET_ID = 0;
    private static final int __USEMANUALAPPROVAL_ISSET_ID = 1;
    /**
     * The short ids 1, 2 and 3 here must match the ids that read dispatches on, or a
     * write-then-read round trip loses the field.
     */
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short) 1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short) 2);
    private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", TType.BOOL, (short) 3);
    /**
     * One flag per primitive field, because a long or boolean has no null to show it was never
     * assigned; slot 0 is the nonce and slot 1 the manual-approval flag.
     */
    private boolean[] __isset_vector = new boolean[2];
    public Map<String, String> levels;
    public long nonce;
    public boolean useManualApproval;

    public AuthParameters() {
    }

    /**
     * Marks only the nonce as set; the manual-approval flag stays unset, so write omits field 3
     * and equals treats it as absent until setUseManualApproval is called.
     */
    public AuthParameters(Map<String, String> levels, long nonce) {
        this();
        this.levels = levels;
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    public AuthParameters(AuthParameters other) {
        // Copies the presence flags first so the new instance reports the same set and unset state
        // as the source.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.levels != null) {
            // Builds a fresh HashMap so later puts on either instance leave the other unchanged;
            // the String keys and values are shared, which is harmless because String is
            // immutable.
            HashMap levels = new HashMap();
            for (Map.Entry<String, String> entry : other.levels.entrySet()) {
                levels.put(entry.getKey(), entry.getValue());
            }
            this.levels = levels;
        }
        this.nonce = other.nonce;
        this.useManualApproval = other.useManualApproval;
    }

    public AuthParameters deepCopy() {
        return new AuthParameters(this);
    }

    /**
     * Returns every field to its default and clears both presence flags, leaving the instance in
     * the same state as one built by the no-argument constructor.
     */
    public void clear() {
        this.levels = null;
        setNonceIsSet(false);
        this.nonce = 0;
        setUseManualApprovalIsSet(false);
        this.useManualApproval = false;
    }

    /**
     * Returns 0 for an absent map instead of dereferencing null.
     */
    public int getLevelsSize() {
        return this.levels == null ? 0 : this.levels.size();
    }

    /**
     * Creates the map on first use, so calling this on a fresh instance also makes isSetLevels
     * return true.
     */
    public void putToLevels(String key, String value) {
        if (this.levels == null) {
            this.levels = new HashMap();
        }
        this.levels.put(key, value);
    }

    public Map<String, String> getLevels() {
        return this.levels;
    }

    public void setLevels(Map<String, String> levels) {
        this.levels = levels;
    }

    public void unsetLevels() {
        this.levels = null;
    }

    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * Passing true does nothing, since the map's presence comes only from its being non-null; only
     * false has an effect.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }
    }

    public long getNonce() {
        return this.nonce;
    }

    /**
     * Sets the flag together with the value so that compareTo and toString treat the nonce as
     * present.
     */
    public void setNonce(long nonce) {
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    /**
     * Clears only the flag; the stored value stays, and equals, hashCode, write and toString still
     * use it.
     */
    public void unsetNonce() {
        this.__isset_vector[__NONCE_ISSET_ID] = false;
    }

    public boolean isSetNonce() {
        return this.__isset_vector[__NONCE_ISSET_ID];
    }

    public void setNonceIsSet(boolean value) {
        this.__isset_vector[__NONCE_ISSET_ID] = value;
    }

    public boolean isUseManualApproval() {
        return this.useManualApproval;
    }

    public void setUseManualApproval(boolean useManualApproval) {
        this.useManualApproval = useManualApproval;
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
    }

    /**
     * Only the flag changes; the old boolean remains in the field but equals, hashCode, write and
     * toString ignore it while unset.
     */
    public void unsetUseManualApproval() {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = false;
    }

    public boolean isSetUseManualApproval() {
        return this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
    }

    public void setUseManualApprovalIsSet(boolean value) {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = value;
    }

    /**
     * Delegates to the typed overload; null or any other type gives false.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthParameters) {
            return equals((AuthParameters) obj);
        }
        return false;
    }

    public boolean equals(AuthParameters other) {
        if (other == null) {
            return false;
        }
        boolean thisPresent = isSetLevels();
        boolean otherPresent = other.isSetLevels();
        // Fails when exactly one side has a map, or when both have one and their entries differ;
        // passes when both are null.
        if ((thisPresent || otherPresent) && (!thisPresent || !otherPresent || !this.levels.equals(other.levels))) {
            return false;
        }
        // The nonce is compared by value whatever its presence flag, so two instances with nonce
        // 0, one set and one unset, still pass this check.
        if (this.nonce != other.nonce) {
            return false;
        }
        thisPresent = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        otherPresent = other.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        // The flag counts only when both sides set it: both unset is equal whatever the stored
        // booleans are, and set on one side only is unequal.
        if ((!thisPresent && !otherPresent) || (thisPresent && otherPresent && this.useManualApproval == other.useManualApproval)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        boolean present = isSetLevels();
        hashCodeBuilder.append(present);
        if (present) {
            hashCodeBuilder.append(this.levels);
        }
        // A constant true stands in for the nonce presence, matching equals, which never checks
        // the nonce flag, so equal instances still hash alike.
        hashCodeBuilder.append(true);
        hashCodeBuilder.append(this.nonce);
        present = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        hashCodeBuilder.append(present);
        if (present) {
            hashCodeBuilder.append(this.useManualApproval);
        }
        return hashCodeBuilder.toHashCode();
    }

    /**
     * Orders a foreign type by class name. Otherwise it compares the fields in id order, checking
     * presence first and then the values, and returns the first nonzero result.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        AuthParameters authParameters = (AuthParameters) obj;
        // Boolean ordering puts false before true, so an instance without the map sorts before one
        // that has it.
        int compareTo = TBaseHelper.compareTo(isSetLevels(), authParameters.isSetLevels());
        if (compareTo != 0) {
            return compareTo;
        }
        if (isSetLevels()) {
            compareTo = TBaseHelper.compareTo(this.levels, authParameters.levels);
            if (compareTo != 0) {
                return compareTo;
            }
        }
        // When both flags are clear the nonce values are skipped, so instances holding unset
        // nonces 5 and 7 compare as 0 here.
        compareTo = TBaseHelper.compareTo(this.__isset_vector[__NONCE_ISSET_ID], authParameters.__isset_vector[__NONCE_ISSET_ID]);
        if (compareTo != 0) {
            return compareTo;
        }
        if (this.__isset_vector[__NONCE_ISSET_ID]) {
            compareTo = TBaseHelper.compareTo(this.nonce, authParameters.nonce);
            if (compareTo != 0) {
                return compareTo;
            }
        }
        compareTo = TBaseHelper.compareTo(this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID], authParameters.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]);
        if (compareTo != 0) {
            return compareTo;
        }
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            compareTo = TBaseHelper.compareTo(this.useManualApproval, authParameters.useManualApproval);
            if (compareTo != 0) {
                return compareTo;
            }
        }
        return 0;
    }

    /**
     * Reads field headers until a STOP marker. A known id is read only if its wire type matches;
     * otherwise the field is skipped, as are unknown ids, so input with extra or mistyped fields
     * still parses. Fields absent from the input keep whatever value this instance already held.
     */
    public void read(TProtocol tProtocol) throws TException {
        tProtocol.readStructBegin();
        while (true) {
            TField field = tProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                tProtocol.readStructEnd();
                // validate has an empty body, so input missing any field is accepted.
                validate();
                return;
            }
            short id = field.id;
            if (id != 1) {
                if (id != 2) {
                    if (id != 3) {
                        TProtocolUtil.skip(tProtocol, field.type);
                    } else if (field.type == TType.BOOL) {
                        this.useManualApproval = tProtocol.readBool();
                        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(tProtocol, field.type);
                    }
                } else if (field.type == TType.I64) {
                    this.nonce = tProtocol.readI64();
                    this.__isset_vector[__NONCE_ISSET_ID] = true;
                } else {
                    TProtocolUtil.skip(tProtocol, field.type);
                }
            } else if (field.type == TType.MAP) {
                TMap map = tProtocol.readMapBegin();
                // Sizing the table at twice the entry count keeps all map.size pairs under
                // HashMap's default 0.75 load threshold; for 10 entries, capacity 20 gives room
                // for at least 15 before any resize.
                this.levels = new HashMap(map.size * 2);
                for (int i = 0; i < map.size; i++) {
                    // The key is read before the value, the order write emits them; a repeated key
                    // in the input keeps its last value.
                    this.levels.put(tProtocol.readString(), tProtocol.readString());
                }
                tProtocol.readMapEnd();
            } else {
                TProtocolUtil.skip(tProtocol, field.type);
            }
            tProtocol.readFieldEnd();
        }
    }

    /**
     * Emits fields in id order and ends with a field stop. The map is omitted when null and the
     * approval flag when unset. The nonce is always written, so reading this output back always
     * flags the nonce as set.
     */
    public void write(TProtocol tProtocol) throws TException {
        validate();
        tProtocol.writeStructBegin(new TStruct("AuthParameters"));
        if (this.levels != null) {
            tProtocol.writeFieldBegin(LEVELS_FIELD_DESC);
            // The header announces both element types and the entry count, which must equal the
            // number of string pairs written next for the reader to stay in step.
            tProtocol.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
            for (Map.Entry<String, String> entry : this.levels.entrySet()) {
                tProtocol.writeString(entry.getKey());
                tProtocol.writeString(entry.getValue());
            }
            tProtocol.writeMapEnd();
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldBegin(NONCE_FIELD_DESC);
        tProtocol.writeI64(this.nonce);
        tProtocol.writeFieldEnd();
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            tProtocol.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            tProtocol.writeBool(this.useManualApproval);
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldStop();
        tProtocol.writeStructEnd();
    }

    /**
     * Produces text such as AuthParameters(levels:{a=1}, nonce:7, useManualApproval:true), where
     * the last part appears only when that flag is set.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("AuthParameters(");
        stringBuffer.append("levels:");
        if (this.levels == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.levels);
        }
        stringBuffer.append(", ");
        stringBuffer.append("nonce:");
        stringBuffer.append(this.nonce);
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            stringBuffer.append(", ");
            stringBuffer.append("useManualApproval:");
            stringBuffer.append(this.useManualApproval);
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void validate() throws TException {
    }
}
