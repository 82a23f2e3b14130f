/*
 * Holds a Thrift struct that pairs a service id with an optional Device and an availability flag,
 * and moves it to and from a TProtocol field by field. read fills the public fields from whichever
 * tagged fields arrive, write emits them back under the same ids, and compareTo orders filters by
 * sid alone.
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

/**
 * The field ids 1 to 3 in these descriptors must match the id and type pairs that read tests for;
 * if only one side changes, the reader skips that field.
 */
public class DescriptionFilter implements TBase, Serializable {
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short) 1);
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short) 2);
    private static final TField UNAVAILABLE_FIELD_DESC = new TField("unavailable", TType.BOOL, (short) 3);
    public String sid;
    public Device device;
    public boolean unavailable;

    public DescriptionFilter() {
    }

    public DescriptionFilter(String sid, Device device) {
        this.sid = sid;
        this.device = device;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /**
     * Objects of another class are ordered by class name. Within this class only sid counts, and
     * String.valueOf turns a null sid into the text "null", so a null sid sorts as that word
     * instead of throwing.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        return String.valueOf(this.sid).compareTo(String.valueOf(((DescriptionFilter) obj).sid));
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A known id that arrives with the wrong type falls through to the skip branch, the
            // same as an unknown id, so it is dropped rather than misread.
            if (field.id == 1 && field.type == TType.STRING) {
                this.sid = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                // A fresh Device is built for each occurrence, so a repeated field 2 replaces the
                // earlier value.
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 3 && field.type == TType.BOOL) {
                this.unavailable = iprot.readBool();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("DescriptionFilter"));
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        // unavailable is a primitive and is always written, so a reader gets false when it was
        // never set.
        oprot.writeFieldBegin(UNAVAILABLE_FIELD_DESC);
        oprot.writeBool(this.unavailable);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
