/*
 * Thrift struct describing one device: its access level and the service descriptions it can and
 * cannot reach, with hand-written read and write. read consumes fields until the STOP marker and
 * matches each one on both id and type. write emits the object fields only when they are non-null.
 * compareTo orders instances by the text toString produces, so the ordering follows the rendered
 * field values.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Description;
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

public class DeviceServiceAccessibilityInfo implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("DeviceServiceAccessibilityInfo");
    /**
     * The field ids 1 to 4 here must match the ids read tests for; changing only one side breaks
     * round trips.
     */
    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short) 1);
    private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short) 2);
    private static final TField ACCESSIBLE_SERVICES_FIELD_DESC = new TField("accessibleServices", TType.LIST, (short) 3);
    private static final TField INACCESSIBLE_SERVICES_FIELD_DESC = new TField("inaccessibleServices", TType.LIST, (short) 4);
    public Device device;
    /**
     * A primitive, so it is always written, and it stays 0 when the field is absent from the
     * input.
     */
    public int accessLevel;
    public List<Description> accessibleServices;
    public List<Description> inaccessibleServices;

    public DeviceServiceAccessibilityInfo() {
    }

    /**
     * Leaves inaccessibleServices null, so it is kept off the wire unless it is set later through
     * setInaccessibleServices.
     */
    public DeviceServiceAccessibilityInfo(Device device, int accessLevel, List<Description> accessibleServices) {
        this.device = device;
        this.accessLevel = accessLevel;
        this.accessibleServices = accessibleServices;
    }

    public void setInaccessibleServices(List<Description> inaccessibleServices) {
        this.inaccessibleServices = inaccessibleServices;
    }

    /**
     * Objects of another class are ordered by class name, and same-class objects by their toString
     * text. With equal device text, an accessLevel of 10 sorts before 2 because '1' precedes '2'.
     * obj must not be null.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        return toString().compareTo(obj.toString());
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        // Loops until the STOP field. Every field read, including skipped ones, is closed with
        // readFieldEnd.
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // A fresh Device replaces any earlier one, so a repeated field 1 keeps the last value.
            if (field.id == 1 && field.type == TType.STRUCT) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == TType.I32) {
                this.accessLevel = iprot.readI32();
            } else if (field.id == 3 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                // Presized with the count from the list header. A count of 0 gives an empty list
                // rather than null, and write then sends it back as an empty list.
                this.accessibleServices = new ArrayList<Description>(list.size);
                for (int i = 0; i < list.size; i++) {
                    Description elem = new Description();
                    elem.read(iprot);
                    this.accessibleServices.add(elem);
                }
                iprot.readListEnd();
            } else if (field.id == 4 && field.type == TType.LIST) {
                TList list = iprot.readListBegin();
                this.inaccessibleServices = new ArrayList<Description>(list.size);
                for (int i = 0; i < list.size; i++) {
                    Description elem = new Description();
                    elem.read(iprot);
                    this.inaccessibleServices.add(elem);
                }
                iprot.readListEnd();
            } else {
                // Unknown ids, or known ids with an unexpected type, are skipped whole, so extra
                // fields in the stream do not break the read.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // A null device is left out entirely; a reader then keeps its own device value, which is
        // null for a fresh object.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        if (this.accessibleServices != null) {
            oprot.writeFieldBegin(ACCESSIBLE_SERVICES_FIELD_DESC);
            // The list header records element type STRUCT and the current size, and then each
            // Description writes itself.
            oprot.writeListBegin(new TList(TType.STRUCT, this.accessibleServices.size()));
            for (Description elem : this.accessibleServices) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        if (this.inaccessibleServices != null) {
            oprot.writeFieldBegin(INACCESSIBLE_SERVICES_FIELD_DESC);
            oprot.writeListBegin(new TList(TType.STRUCT, this.inaccessibleServices.size()));
            for (Description elem : this.inaccessibleServices) {
                elem.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Null fields render as null and lists through List.toString; compareTo depends on this exact
     * text.
     */
    public String toString() {
        return "DeviceServiceAccessibilityInfo(device:" + this.device + ", accessLevel:" + this.accessLevel + ", accessibleServices:" + this.accessibleServices + ", inaccessibleServices:" + this.inaccessibleServices + ")";
    }
}
