/*
 * Thrift struct grouping a publisher's service description with the per-property subscriber lists,
 * one PropertySubscribers entry per element. read and write recurse into each nested entry, so one
 * call moves the whole tree. Null fields are left off the wire.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Description;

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

public class PublisherProperties implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("PublisherProperties");
    private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", TType.STRUCT, (short) 1);
    private static final TField PROPERTY_SUBCRIBERS_FIELD_DESC = new TField("propertySubcribers", TType.LIST, (short) 2);
    public Description publisher;
    public List<PropertySubscribers> propertySubcribers;

    public PublisherProperties() {
    }

    public void setPublisher(Description publisher) {
        this.publisher = publisher;
    }

    /**
     * Returns the list this object holds, so changes made through it alter what write sends next.
     */
    public List<PropertySubscribers> getPropertySubcribers() {
        return this.propertySubcribers;
    }

    public void setPropertySubcribers(List<PropertySubscribers> propertySubcribers) {
        this.propertySubcribers = propertySubcribers;
    }

    /**
     * Orders first by class name, then by toString text; obj must not be null.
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
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.publisher = new Description();
                this.publisher.read(iprot);
            } else if (field.id == 2 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                // Any earlier list is replaced, not appended to.
                this.propertySubcribers = new ArrayList<PropertySubscribers>(list.size);
                for (int i = 0; i < list.size; i++) {
                    PropertySubscribers elem = new PropertySubscribers();
                    elem.read(iprot);
                    this.propertySubcribers.add(elem);
                }
                iprot.readListEnd();
            } else {
                // Unexpected ids or types are skipped so the loop can continue with the next
                // field.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.publisher != null) {
            oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
            this.publisher.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.propertySubcribers != null) {
            oprot.writeFieldBegin(PROPERTY_SUBCRIBERS_FIELD_DESC);
            // The count goes into the header before the loop, so the list must stay unchanged
            // while it is written or the count and elements disagree.
            oprot.writeListBegin(new TList(TType.STRUCT, this.propertySubcribers.size()));
            for (PropertySubscribers elem : this.propertySubcribers) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "PublisherProperties(publisher:" + this.publisher + ", propertySubcribers:" + this.propertySubcribers + ")";
    }
}
