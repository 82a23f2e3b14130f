/*
 * Carries a Device and the list of Description structs for its services, as a Thrift struct. read
 * builds the device and then each list element through their own read, in stream order. write
 * emits only the non-null fields and announces the list size before the elements. compareTo orders
 * by the text of both fields joined together.
 */
package com.amazon.whisperlink.service;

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

public class DeviceServices implements TBase, Serializable {
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short) 1);
    private static final TField SERVICES_FIELD_DESC = new TField("services", TType.LIST, (short) 2);
    public Device device;
    public List<Description> services;

    public DeviceServices() {
    }

    /**
     * Stores the list reference as given, so later changes to that list appear in what write
     * sends.
     */
    public DeviceServices(Device device, List<Description> services) {
        this.device = device;
        this.services = services;
    }

    public Device getDevice() {
        return this.device;
    }

    public List<Description> getServices() {
        return this.services;
    }

    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        DeviceServices other = (DeviceServices) obj;
        // A null device or a null list prints as "null". For example, two objects whose devices
        // print the same are ordered by the text of their service lists.
        return (String.valueOf(this.device) + this.services).compareTo(String.valueOf(other.device) + other.services);
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                // The announced count sets the ArrayList capacity. Elements are appended as they
                // are read, so the list keeps its order from the stream.
                this.services = new ArrayList<Description>(list.size);
                for (int i = 0; i < list.size; ++i) {
                    Description description = new Description();
                    description.read(iprot);
                    this.services.add(description);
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
        oprot.writeStructBegin(new TStruct("DeviceServices"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.services != null) {
            oprot.writeFieldBegin(SERVICES_FIELD_DESC);
            // The count in the list header must equal the number of elements that follow, because
            // read loops exactly that many times.
            oprot.writeListBegin(new TList(TType.STRUCT, this.services.size()));
            for (Description description : this.services) {
                description.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
