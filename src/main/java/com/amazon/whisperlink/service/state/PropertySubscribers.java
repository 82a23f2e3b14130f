/*
 * Thrift struct pairing one event property with two lists of device callbacks, the valid and the
 * invalid subscribers of that property. Fields are filled through the setters or by read, which
 * walks the input until STOP and fills each field whose id and type match. write sends only the
 * non-null fields. PublisherProperties nests lists of this struct, and compareTo orders instances
 * by their toString text.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class PropertySubscribers implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("PropertySubscribers");
    /**
     * Ids 1 to 3 pair with the id checks in read.
     */
    private static final TField PROPERTY_FIELD_DESC = new TField("property", TType.STRUCT, (short) 1);
    private static final TField VALID_SUBSCRIBERS_FIELD_DESC = new TField("validSubscribers", TType.LIST, (short) 2);
    private static final TField INVALID_SUBSCRIBERS_FIELD_DESC = new TField("invalidSubscribers", TType.LIST, (short) 3);
    public Property property;
    public List<DeviceCallback> validSubscribers;
    public List<DeviceCallback> invalidSubscribers;

    /**
     * All fields start null, so a bare instance writes only the STOP marker.
     */
    public PropertySubscribers() {
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public void setValidSubscribers(List<DeviceCallback> validSubscribers) {
        this.validSubscribers = validSubscribers;
    }

    public void setInvalidSubscribers(List<DeviceCallback> invalidSubscribers) {
        this.invalidSubscribers = invalidSubscribers;
    }

    /**
     * The class name decides between different classes. Otherwise the toString text is compared,
     * and since it starts with the property, the property's rendering is compared first. obj must
     * be non-null.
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
            // The property is rebuilt from the stream, so a repeated field 1 overwrites the
            // previous one.
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.property = new Property();
                this.property.read(iprot);
            } else if (field.id == 2 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                // The list is sized from the header count and each DeviceCallback reads itself in
                // turn; a count of 0 yields an empty, non-null list.
                this.validSubscribers = new ArrayList<DeviceCallback>(list.size);
                for (int i = 0; i < list.size; i++) {
                    DeviceCallback elem = new DeviceCallback();
                    elem.read(iprot);
                    this.validSubscribers.add(elem);
                }
                iprot.readListEnd();
            } else if (field.id == 3 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                this.invalidSubscribers = new ArrayList<DeviceCallback>(list.size);
                for (int i = 0; i < list.size; i++) {
                    DeviceCallback elem = new DeviceCallback();
                    elem.read(iprot);
                    this.invalidSubscribers.add(elem);
                }
                iprot.readListEnd();
            } else {
                // Fields with an unexpected id or type are skipped, leaving the current values
                // untouched.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // Each field is optional on the wire: a null field is omitted, while an empty list is
        // still written with size 0.
        if (this.property != null) {
            oprot.writeFieldBegin(PROPERTY_FIELD_DESC);
            this.property.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.validSubscribers != null) {
            oprot.writeFieldBegin(VALID_SUBSCRIBERS_FIELD_DESC);
            oprot.writeListBegin(new TList(TType.STRUCT, this.validSubscribers.size()));
            for (DeviceCallback elem : this.validSubscribers) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        if (this.invalidSubscribers != null) {
            oprot.writeFieldBegin(INVALID_SUBSCRIBERS_FIELD_DESC);
            oprot.writeListBegin(new TList(TType.STRUCT, this.invalidSubscribers.size()));
            for (DeviceCallback elem : this.invalidSubscribers) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Lists render through List.toString and null fields as null; compareTo relies on this text.
     */
    public String toString() {
        return "PropertySubscribers(property:" + this.property + ", validSubscribers:" + this.validSubscribers + ", invalidSubscribers:" + this.invalidSubscribers + ")";
    }
}
