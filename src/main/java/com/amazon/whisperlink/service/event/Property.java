/*
 * A key and value pair of strings carried as Thrift fields 1 and 2, either of which may be absent,
 * with value equality over both strings.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class Property implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("Property");
    private static final TField KEY_FIELD_DESC = new TField("key", TType.STRING, (short) 1);
    private static final TField VALUE_FIELD_DESC = new TField("value", TType.STRING, (short) 2);
    public String key;
    public String value;

    public Property() {
    }

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Property(Property other) {
        this(other.key, other.value);
    }

    /**
     * Null-safe on each field, so two nulls match; hashCode hashes the same two fields, so equal
     * properties hash alike.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Property)) {
            return false;
        }
        Property other = (Property) obj;
        return (this.key == null ? other.key == null : this.key.equals(other.key))
                && (this.value == null ? other.value == null : this.value.equals(other.value));
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.key).append(this.value).toHashCode();
    }

    /**
     * Within this class the order follows the toString text; for example, key a sorts before key
     * ab because after the 'a' one text has ',' where the other has 'b'. Other classes order by
     * class name.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        return toString().compareTo(obj.toString());
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A member is set only when both the id and the wire type match; other fields are
            // skipped, and a field that never arrives leaves its member null.
            if (field.id == 1 && field.type == TType.STRING) {
                this.key = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.value = iprot.readString();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // Null members are left out, so a null key or value reads back as null on the other side.
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            oprot.writeString(this.key);
            oprot.writeFieldEnd();
        }
        if (this.value != null) {
            oprot.writeFieldBegin(VALUE_FIELD_DESC);
            oprot.writeString(this.value);
            oprot.writeFieldEnd();
        }
        // The stop marker ends the field list that read loops over.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "Property(key:" + this.key + ", value:" + this.value + ")";
    }
}
