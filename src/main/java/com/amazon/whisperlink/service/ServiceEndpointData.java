/*
 * Bundles a Device, its service Description and a list of channel id strings as one Thrift struct
 * with field ids 1, 2 and 3. read builds fresh nested Device and Description objects and lets them
 * decode themselves, and write delegates the same way. Both nested types must therefore keep their
 * own read and write in step. Null members are simply omitted on write.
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

public class ServiceEndpointData implements TBase, Serializable {
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short) 1);
    private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", TType.STRUCT, (short) 2);
    private static final TField CHANNEL_IDS_FIELD_DESC = new TField("channelIds", TType.LIST, (short) 3);
    public Device device;
    public Description serviceDescription;
    public List<String> channelIds;

    public ServiceEndpointData() {
    }

    public Device getDevice() {
        return this.device;
    }

    public Description getServiceDescription() {
        return this.serviceDescription;
    }

    public List<String> getChannelIds() {
        return this.channelIds;
    }

    public int compareTo(Object obj) {
        // Objects of another class are ordered by class name; a null argument throws
        // NullPointerException.
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        ServiceEndpointData other = (ServiceEndpointData) obj;
        // Orders by comparing one concatenated string built from all three members' text forms,
        // where a null member contributes "null".
        return (String.valueOf(this.device) + this.serviceDescription + this.channelIds)
                .compareTo(String.valueOf(other.device) + other.serviceDescription + other.channelIds);
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A new Device is created for every occurrence of field 1, replacing any earlier one
            // rather than merging into it.
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                this.serviceDescription = new Description();
                this.serviceDescription.read(iprot);
            } else if (field.id == 3 && field.type == TType.LIST) {
                // The list header gives the element count, which both sizes the ArrayList and
                // bounds the loop. Each element is read as a string whatever element type the
                // header declares.
                TList list = iprot.readListBegin();
                this.channelIds = new ArrayList<String>(list.size);
                for (int i = 0; i < list.size; ++i) {
                    this.channelIds.add(iprot.readString());
                }
                iprot.readListEnd();
            } else {
                // Unrecognised ids or mismatched types are skipped so the remaining fields still
                // decode.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("ServiceEndpointData"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.serviceDescription != null) {
            oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.channelIds != null) {
            oprot.writeFieldBegin(CHANNEL_IDS_FIELD_DESC);
            // The header's count comes from size() and must equal the number of strings the loop
            // below writes.
            oprot.writeListBegin(new TList(TType.STRING, this.channelIds.size()));
            for (String channelId : this.channelIds) {
                oprot.writeString(channelId);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
