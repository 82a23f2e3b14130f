/*
 * Holds a thrift struct pairing a publisher Device with a list of PublisherProperties, and reads
 * and writes it on a TProtocol field by field. read fills the public fields from whatever fields
 * arrive and skips unknown ones. write emits only the fields that are non-null, so a field left
 * null is simply absent on the wire and stays null after reading.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Device;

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

public class WPENInfo implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("WPENInfo");
    /**
     * Field descriptors written before each value; the ids 1 and 2 must match the ids that read
     * checks.
     */
    private static final TField PUBLISHER_DEVICE_FIELD_DESC = new TField("publisherDevice", TType.STRUCT, (short) 1);
    private static final TField PUBLISHER_PROPS_FIELD_DESC = new TField("publisherProps", TType.LIST, (short) 2);
    public Device publisherDevice;
    public List<PublisherProperties> publisherProps;

    public WPENInfo() {
    }

    public List<PublisherProperties> getPublisherProps() {
        return this.publisherProps;
    }

    public void setPublisherProps(List<PublisherProperties> publisherProps) {
        this.publisherProps = publisherProps;
    }

    /**
     * Objects of different classes are ordered by class name, and two WPENInfo values by comparing
     * their toString text.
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
            // A field counts only when both its id and its wire type match, so a known id arriving
            // with an unexpected type goes to the skip branch instead of being misread.
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.publisherDevice = new Device();
                this.publisherDevice.read(iprot);
            } else if (field.id == 2 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                // The list is sized from the count on the wire and each element is read as a full
                // PublisherProperties struct; a list that arrives twice replaces the earlier one.
                this.publisherProps = new ArrayList<PublisherProperties>(list.size);
                for (int i = 0; i < list.size; i++) {
                    PublisherProperties elem = new PublisherProperties();
                    elem.read(iprot);
                    this.publisherProps.add(elem);
                }
                iprot.readListEnd();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // A null field is left out entirely, and the reading side then never sees it, leaving its
        // own field null.
        if (this.publisherDevice != null) {
            oprot.writeFieldBegin(PUBLISHER_DEVICE_FIELD_DESC);
            this.publisherDevice.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.publisherProps != null) {
            oprot.writeFieldBegin(PUBLISHER_PROPS_FIELD_DESC);
            // The header records element type STRUCT and the size up front, so the list must not
            // change while its elements are written.
            oprot.writeListBegin(new TList(TType.STRUCT, this.publisherProps.size()));
            for (PublisherProperties elem : this.publisherProps) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        // The stop field ends the struct, and read's loop relies on it to break.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "WPENInfo(publisherDevice:" + this.publisherDevice + ", publisherProps:" + this.publisherProps + ")";
    }
}
