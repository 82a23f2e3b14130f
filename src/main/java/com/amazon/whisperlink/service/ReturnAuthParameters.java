/*
 * Models an auth-parameters record as an Apache Thrift struct with four fields: a string-to-string
 * map (levels), a 64-bit cnonce and two strings (secret and fingerprint), each with a fixed field
 * id from 1 to 4. The three reference fields count as set when they are non-null, while the
 * primitive cnonce keeps its set-state in a separate boolean flag. read fills the fields from a
 * protocol stream and write emits them again, with validate called after reading and before
 * writing. equals, hashCode and compareTo all walk the fields in id order, checking presence
 * before value.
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

public class ReturnAuthParameters implements TBase, Serializable {

    /**
     * Each descriptor pairs a field name with its wire type and numeric id; the ids must match the
     * case labels in read, or the fields will be skipped on input.
     */
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short) 1);
    private static final TField CNONCE_FIELD_DESC = new TField("cnonce", TType.I64, (short) 2);
    private static final TField SECRET_FIELD_DESC = new TField("secret", TType.STRING, (short) 3);
    private static final TField FINGERPRINT_FIELD_DESC = new TField("fingerprint", TType.STRING, (short) 4);

    public Map<String, String> levels;

    /**
     * A primitive cannot be null, so whether cnonce is set lives in __isset_vector, not in this
     * value.
     */
    public long cnonce;

    public String secret;

    public String fingerprint;

    private static final int __CNONCE_ISSET_ID = 0;
    /**
     * One slot is enough because cnonce is the only primitive field. Assigning the public cnonce
     * field directly does not touch this flag; only the setters, the constructors and read do.
     */
    private boolean[] __isset_vector = new boolean[1];

    public ReturnAuthParameters() {
    }

    /**
     * Marks cnonce as set even when the value passed is 0, so isSetCnonce returns true right after
     * construction.
     */
    public ReturnAuthParameters(Map<String, String> levels, long cnonce, String secret, String fingerprint) {
        this();
        this.levels = levels;
        this.cnonce = cnonce;
        setCnonceIsSet(true);
        this.secret = secret;
        this.fingerprint = fingerprint;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public ReturnAuthParameters(ReturnAuthParameters other) {
        // Copies the presence flags first, so the copy's cnonce set-state matches the source's
        // without a separate step.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetLevels()) {
            // A fresh map means later puts on either object do not show up in the other; keys and
            // values are shared references, which String's immutability allows.
            Map<String, String> __this__levels = new HashMap<String, String>();
            for (Map.Entry<String, String>other_element : other.levels.entrySet()) {

                String other_element_key = other_element.getKey();
                String other_element_value = other_element.getValue();

                String __this__levels_copy_key = other_element_key;

                String __this__levels_copy_value = other_element_value;

                __this__levels.put(__this__levels_copy_key, __this__levels_copy_value);
            }
            this.levels = __this__levels;
        }
        // Copied unconditionally; whether it counts as set was already carried over by the flag
        // copy above.
        this.cnonce = other.cnonce;
        if (other.isSetSecret()) {
            this.secret = other.secret;
        }
        if (other.isSetFingerprint()) {
            this.fingerprint = other.fingerprint;
        }
    }

    public ReturnAuthParameters deepCopy() {
        return new ReturnAuthParameters(this);
    }

    /**
     * Resets every field to its unset state: null references, cnonce 0 with its flag cleared.
     */
    public void clear() {
        this.levels = null;
        setCnonceIsSet(false);
        this.cnonce = 0;
        this.secret = null;
        this.fingerprint = null;
    }

    public int getLevelsSize() {
        return (this.levels == null) ? 0 : this.levels.size();
    }

    /**
     * Creates the map on first use, so callers can add entries without calling setLevels first.
     */
    public void putToLevels(String key, String val) {
        if (this.levels == null) {
            this.levels = new HashMap<String, String>();
        }
        this.levels.put(key, val);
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

    // Returns true if field levels is set (has been assigned a value) and false otherwise
    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * Passing true has no effect, because a reference field counts as set only while it is
     * non-null; only false changes anything, by nulling the map.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }
    }

    public long getCnonce() {
        return this.cnonce;
    }

    public void setCnonce(long cnonce) {
        this.cnonce = cnonce;
        setCnonceIsSet(true);
    }

    /**
     * Clears only the flag and leaves the stored number in place. write still emits that number,
     * and equals still compares it.
     */
    public void unsetCnonce() {
        __isset_vector[__CNONCE_ISSET_ID] = false;
    }

    // Returns true if field cnonce is set (has been assigned a value) and false otherwise
    public boolean isSetCnonce() {
        return __isset_vector[__CNONCE_ISSET_ID];
    }

    public void setCnonceIsSet(boolean value) {
        __isset_vector[__CNONCE_ISSET_ID] = value;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void unsetSecret() {
        this.secret = null;
    }

    // Returns true if field secret is set (has been assigned a value) and false otherwise
    public boolean isSetSecret() {
        return this.secret != null;
    }

    /**
     * As with levels, only false does anything; true cannot make a null string count as set.
     */
    public void setSecretIsSet(boolean value) {
        if (!value) {
            this.secret = null;
        }
    }

    public String getFingerprint() {
        return this.fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void unsetFingerprint() {
        this.fingerprint = null;
    }

    // Returns true if field fingerprint is set (has been assigned a value) and false otherwise
    public boolean isSetFingerprint() {
        return this.fingerprint != null;
    }

    public void setFingerprintIsSet(boolean value) {
        if (!value) {
            this.fingerprint = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        // Hands off to the typed overload, so every comparison goes through the same
        // field-by-field logic.
        if (that instanceof ReturnAuthParameters)
            return this.equals((ReturnAuthParameters)that);
        return false;
    }

    public boolean equals(ReturnAuthParameters that) {
        if (that == null)
            return false;

        // Both-absent counts as equal, one-present-one-absent as unequal, and both-present falls
        // through to value equality; the leading true has no effect.
        boolean this_present_levels = true && this.isSetLevels();
        boolean that_present_levels = true && that.isSetLevels();
        if (this_present_levels || that_present_levels) {
            if (!(this_present_levels && that_present_levels))
                return false;
            if (!this.levels.equals(that.levels))
                return false;
        }

        // cnonce is always treated as present here, so equality compares only the numbers and
        // ignores the set flag. For example, two objects both holding 0 are equal even if only one
        // has the flag set.
        boolean this_present_cnonce = true;
        boolean that_present_cnonce = true;
        if (this_present_cnonce || that_present_cnonce) {
            if (!(this_present_cnonce && that_present_cnonce))
                return false;
            if (this.cnonce != that.cnonce)
                return false;
        }

        boolean this_present_secret = true && this.isSetSecret();
        boolean that_present_secret = true && that.isSetSecret();
        if (this_present_secret || that_present_secret) {
            if (!(this_present_secret && that_present_secret))
                return false;
            if (!this.secret.equals(that.secret))
                return false;
        }

        boolean this_present_fingerprint = true && this.isSetFingerprint();
        boolean that_present_fingerprint = true && that.isSetFingerprint();
        if (this_present_fingerprint || that_present_fingerprint) {
            if (!(this_present_fingerprint && that_present_fingerprint))
                return false;
            if (!this.fingerprint.equals(that.fingerprint))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: it appends each field's presence and then its value, with cnonce always
        // counted as present, so objects that equals treats as equal produce the same hash.
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_levels = true && (isSetLevels());
        builder.append(present_levels);
        if (present_levels)
            builder.append(levels);

        boolean present_cnonce = true;
        builder.append(present_cnonce);
        if (present_cnonce)
            builder.append(cnonce);

        boolean present_secret = true && (isSetSecret());
        builder.append(present_secret);
        if (present_secret)
            builder.append(secret);

        boolean present_fingerprint = true && (isSetFingerprint());
        builder.append(present_fingerprint);
        if (present_fingerprint)
            builder.append(fingerprint);

        return builder.toHashCode();
    }

    /**
     * Orders objects of a different class by class name. For this class it compares each field in
     * id order, first by presence (unset sorts before set, since false precedes true) and then by
     * value; the first nonzero result decides.
     */
    public int compareTo(Object that) {
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }

        ReturnAuthParameters other = (ReturnAuthParameters)that;
        int lastComparison = 0;

        lastComparison = Boolean.valueOf(isSetLevels()).compareTo(other.isSetLevels());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLevels()) {
            lastComparison = TBaseHelper.compareTo(this.levels, other.levels);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, this consults the cnonce flag, so two objects equals treats as equal can
        // compare as nonzero when only one has the flag set.
        lastComparison = Boolean.valueOf(isSetCnonce()).compareTo(other.isSetCnonce());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCnonce()) {
            lastComparison = TBaseHelper.compareTo(this.cnonce, other.cnonce);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSecret()).compareTo(other.isSetSecret());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSecret()) {
            lastComparison = TBaseHelper.compareTo(this.secret, other.secret);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFingerprint()).compareTo(other.isSetFingerprint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFingerprint()) {
            lastComparison = TBaseHelper.compareTo(this.fingerprint, other.fingerprint);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until the STOP marker and dispatches on field id. Any field not present in the
     * stream keeps whatever value the object already held.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) { 
                break;
            }
            switch (field.id)
            {
                case 1: // levels
                    if (field.type == TType.MAP) {
                        {
                            TMap _map31 = iprot.readMapBegin();
                            // Sizes the map at twice the entry count, so for 3 entries the
                            // capacity is 6, above the 4 that the default 0.75 load factor needs,
                            // and filling it never triggers a resize.
                            this.levels = new HashMap<String, String>(2*_map31.size);
                            for (int _i32 = 0; _i32 < _map31.size; ++_i32)
                            {
                                String _key33;
                                String _val34;
                                _key33 = iprot.readString();
                                _val34 = iprot.readString();
                                this.levels.put(_key33, _val34);
                            }
                            iprot.readMapEnd();
                        }
                    } else {
                        // A levels field with an unexpected wire type is consumed and discarded,
                        // leaving the old map untouched.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // cnonce
                    if (field.type == TType.I64) {
                        this.cnonce = iprot.readI64();
                        // The flag is set only when an I64 value was actually read, so a mistyped
                        // cnonce leaves isSetCnonce as it was.
                        setCnonceIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // secret
                    if (field.type == TType.STRING) {
                        this.secret = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // fingerprint
                    if (field.type == TType.STRING) {
                        this.fingerprint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are skipped rather than rejected, so a stream carrying extra fields
                // still parses.
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // validate has an empty body, so no field is enforced as required after reading.
        validate();
    }

    /**
     * Writes only non-null reference fields, so unset levels, secret or fingerprint simply
     * disappear from the output.
     */
    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(new TStruct("ReturnAuthParameters"));
        if (this.levels != null) {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            {
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
                for (Map.Entry<String, String>_iter35 : this.levels.entrySet()) {
                    oprot.writeString(_iter35.getKey());
                    oprot.writeString(_iter35.getValue());
                }
                oprot.writeMapEnd();
            }
            oprot.writeFieldEnd();
        }
        // cnonce goes out on every write, whatever its flag says, so a reader will always see
        // field 2 as set.
        oprot.writeFieldBegin(CNONCE_FIELD_DESC);
        oprot.writeI64(this.cnonce);
        oprot.writeFieldEnd();
        if (this.secret != null) {
            oprot.writeFieldBegin(SECRET_FIELD_DESC);
            oprot.writeString(this.secret);
            oprot.writeFieldEnd();
        }
        if (this.fingerprint != null) {
            oprot.writeFieldBegin(FINGERPRINT_FIELD_DESC);
            oprot.writeString(this.fingerprint);
            oprot.writeFieldEnd();
        }
        // The STOP marker is what ends the loop in read; without it a reader would keep consuming
        // fields past this struct.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Prints every field, including secret, as plain text. first is false before every separator
     * check, so a ", " always precedes cnonce, secret and fingerprint.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("ReturnAuthParameters(");
        boolean first = true;

        sb.append("levels:");
        if (this.levels == null) {
            sb.append("null");
        } else {
            sb.append(this.levels);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("cnonce:");
        sb.append(this.cnonce);
        first = false;
        if (!first) sb.append(", ");
        sb.append("secret:");
        if (this.secret == null) {
            sb.append("null");
        } else {
            sb.append(this.secret);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("fingerprint:");
        if (this.fingerprint == null) {
            sb.append("null");
        } else {
            sb.append(this.fingerprint);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called by both read and write, but the body is empty, so every field combination passes.
     */
    public void validate() throws TException {
    }
}
