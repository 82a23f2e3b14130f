/*
 * Pairs a Device with the Description of the service to call back, as a Thrift struct with field
 * ids 1 and 2. read builds each nested struct through its own read, and write emits only the
 * fields that are non-null. equals, hashCode and compareTo all go by the same two fields;
 * compareTo does so through the toString text.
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

public class DeviceCallback implements TBase, Serializable {
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short) 1);
    private static final TField CALLBACK_SERVICE_FIELD_DESC = new TField("callbackService", TType.STRUCT, (short) 2);
    public Device device;
    public Description callbackService;

    public DeviceCallback() {
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Description getCallbackService() {
        return this.callbackService;
    }

    /**
     * A null field equals a null field. Device equality covers all six of its fields, while
     * Description decides its own equality.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceCallback)) {
            return false;
        }
        DeviceCallback other = (DeviceCallback) obj;
        return ObjectUtils.equals(this.device, other.device) && ObjectUtils.equals(this.callbackService, other.callbackService);
    }

    /**
     * Appends the same two fields in the same order as equals, so equal callbacks hash equally.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(this.device).append(this.callbackService).toHashCode();
    }

    /**
     * Compares the toString texts, which begin with the device's text. For example, two callbacks
     * whose devices print differently are ordered by the device before callbackService is reached.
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
            // Both fields are structs, so only the id decides which class is built; a struct under
            // any other id is skipped.
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                this.callbackService = new Description();
                this.callbackService.read(iprot);
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("DeviceCallback"));
        // Either field may be left out of the stream, and a reader then keeps null for it.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.callbackService != null) {
            oprot.writeFieldBegin(CALLBACK_SERVICE_FIELD_DESC);
            this.callbackService.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * compareTo depends on this text; the nested parts print through their own toString.
     */
    public String toString() {
        return "DeviceCallback(device:" + this.device + ", callbackService:" + this.callbackService + ")";
    }
}
