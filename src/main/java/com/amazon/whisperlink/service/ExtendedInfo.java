/*
 * Holds an optional manufacturer and model string and moves them to and from a Thrift protocol
 * stream as string fields 1 and 2. write emits only the non-null fields and then a stop marker.
 * read fills fields by id until it meets that stop marker. equals, hashCode and compareTo look
 * only at the two strings, and compareTo orders them through the toString text.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class ExtendedInfo implements TBase, Serializable {
    /**
     * The ids in these descriptors must stay equal to the ids read() checks, or fields written
     * here will be skipped when read back.
     */
    private static final TField MANUFACTURER_FIELD_DESC = new TField("manufacturer", TType.STRING, (short) 1);
    private static final TField MODEL_FIELD_DESC = new TField("model", TType.STRING, (short) 2);
    public String manufacturer;
    public String model;

    public ExtendedInfo() {
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ExtendedInfo)) {
            return false;
        }
        ExtendedInfo other = (ExtendedInfo) obj;
        // ObjectUtils.equals counts two nulls as equal, so two empty instances are equal and also
        // share a hash code.
        return ObjectUtils.equals(this.manufacturer, other.manufacturer) && ObjectUtils.equals(this.model, other.model);
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.manufacturer).append(this.model).toHashCode();
    }

    public int compareTo(Object obj) {
        // Instances of different classes are ordered by class name, and a null obj throws
        // NullPointerException at obj.getClass().
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        // Same-class order is plain string order of toString, so manufacturer decides first; for
        // example "A" sorts before "AB" because ',' is below 'B'.
        return toString().compareTo(obj.toString());
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A known id that arrives with a non-string type falls through to skip, which leaves
            // the field unchanged.
            if (field.id == 1 && field.type == TType.STRING) {
                this.manufacturer = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.model = iprot.readString();
            } else {
                // Unrecognised ids are skipped over, so extra fields in the stream are ignored
                // instead of failing the read.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("ExtendedInfo"));
        // A null field is left out entirely, so reading the data into a fresh instance gives null
        // back for it.
        if (this.manufacturer != null) {
            oprot.writeFieldBegin(MANUFACTURER_FIELD_DESC);
            oprot.writeString(this.manufacturer);
            oprot.writeFieldEnd();
        }
        if (this.model != null) {
            oprot.writeFieldBegin(MODEL_FIELD_DESC);
            oprot.writeString(this.model);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "ExtendedInfo(manufacturer:" + this.manufacturer + ", model:" + this.model + ")";
    }
}
