/*
 * Describes a device as a Thrift struct: a friendly name, a uuid, a numeric type, an extended-info
 * struct, a map of named routes and an account hint. read walks the incoming fields until STOP and
 * builds the nested ExtendedInfo and each Route through their own read. write emits every non-null
 * field plus deviceType, which is always present. equals and hashCode cover all six fields, and
 * compareTo orders by the toString text, which prints the same six.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The fields are public and may be set directly. read overwrites only the fields present in the
 * stream and leaves the rest as they were.
 */
public class Device implements TBase, Serializable {
    private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short) 1);
    private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short) 2);
    private static final TField DEVICE_TYPE_FIELD_DESC = new TField("deviceType", TType.I32, (short) 3);
    private static final TField EX_INFO_FIELD_DESC = new TField("exInfo", TType.STRUCT, (short) 4);
    private static final TField ROUTES_FIELD_DESC = new TField("routes", TType.MAP, (short) 5);
    private static final TField ACCOUNT_HINT_FIELD_DESC = new TField("accountHint", TType.STRING, (short) 6);
    public String friendlyName;
    public String uuid;
    public int deviceType;
    public ExtendedInfo exInfo;
    public Map<String, Route> routes;
    public String accountHint;

    public Device() {
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public ExtendedInfo getExInfo() {
        return this.exInfo;
    }

    public Map<String, Route> getRoutes() {
        return this.routes;
    }

    /**
     * Creates the map on first use, so a default-constructed Device can collect routes; a repeated
     * key replaces its earlier Route.
     */
    public void putToRoutes(String key, Route route) {
        if (this.routes == null) {
            this.routes = new HashMap<String, Route>();
        }
        this.routes.put(key, route);
    }

    public String getAccountHint() {
        return this.accountHint;
    }

    /**
     * ObjectUtils.equals treats two nulls as equal, so two freshly constructed devices are equal.
     * The routes maps compare entry by entry, which relies on Route.equals.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Device)) {
            return false;
        }
        Device other = (Device) obj;
        return ObjectUtils.equals(this.friendlyName, other.friendlyName) && ObjectUtils.equals(this.uuid, other.uuid)
                && this.deviceType == other.deviceType && ObjectUtils.equals(this.exInfo, other.exInfo)
                && ObjectUtils.equals(this.routes, other.routes) && ObjectUtils.equals(this.accountHint, other.accountHint);
    }

    /**
     * Appends the same six fields as equals, so equal devices always get equal hash codes.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(this.friendlyName).append(this.uuid).append(this.deviceType)
                .append(this.exInfo).append(this.routes).append(this.accountHint).toHashCode();
    }

    /**
     * Orders by the full toString text, character by character. For example, a friendly name "A"
     * sorts before "B", and an unset friendly name prints as "null", so it sorts by that word.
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
            if (field.id == 1 && field.type == TType.STRING) {
                this.friendlyName = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.uuid = iprot.readString();
            } else if (field.id == 3 && field.type == TType.I32) {
                this.deviceType = iprot.readI32();
            } else if (field.id == 4 && field.type == TType.STRUCT) {
                this.exInfo = new ExtendedInfo();
                this.exInfo.read(iprot);
            } else if (field.id == 5 && field.type == TType.MAP) {
                TMap map = iprot.readMapBegin();
                // Capacity is twice the announced entry count. For example, 3 routes ask for 6,
                // which HashMap rounds up to 8 with a resize threshold of 6, so all entries fit
                // without a resize. A count of 0 gives an empty, non-null map.
                this.routes = new HashMap<String, Route>(2 * map.size);
                for (int i = 0; i < map.size; ++i) {
                    // Each entry is a string key followed directly by a Route struct, the same
                    // order that write produces.
                    String key = iprot.readString();
                    Route route = new Route();
                    route.read(iprot);
                    this.routes.put(key, route);
                }
                iprot.readMapEnd();
            } else if (field.id == 6 && field.type == TType.STRING) {
                this.accountHint = iprot.readString();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Device"));
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        if (this.uuid != null) {
            oprot.writeFieldBegin(UUID_FIELD_DESC);
            oprot.writeString(this.uuid);
            oprot.writeFieldEnd();
        }
        // deviceType is a primitive int and is written unconditionally, so a device whose type was
        // never set sends 0.
        oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
        oprot.writeI32(this.deviceType);
        oprot.writeFieldEnd();
        if (this.exInfo != null) {
            oprot.writeFieldBegin(EX_INFO_FIELD_DESC);
            this.exInfo.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.routes != null) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            // The size in the map header must equal the number of entries written after it,
            // because a reader loops exactly that many times.
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, this.routes.size()));
            for (Map.Entry<String, Route> entry : this.routes.entrySet()) {
                oprot.writeString(entry.getKey());
                entry.getValue().write(oprot);
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        if (this.accountHint != null) {
            oprot.writeFieldBegin(ACCOUNT_HINT_FIELD_DESC);
            oprot.writeString(this.accountHint);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * compareTo relies on this text. Nested structs print through their own toString, and null
     * fields appear as "null".
     */
    public String toString() {
        return "Device(friendlyName:" + this.friendlyName + ", uuid:" + this.uuid + ", deviceType:" + this.deviceType
                + ", exInfo:" + this.exInfo + ", routes:" + this.routes + ", accountHint:" + this.accountHint + ")";
    }
}
