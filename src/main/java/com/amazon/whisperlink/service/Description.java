/*
 * Thrift struct describing a service: its sid, friendly name, access level, security, flags,
 * version, minimum supported version and app data, encoded under the field ids 1 to 8. read fills
 * in fields by id and skips any it does not know. write always emits the numbers but emits the
 * strings only when they are non-null. equals and hashCode use all eight fields, and compareTo
 * orders by the toString text.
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

public class Description implements TBase, Serializable {
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short) 1);
    private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short) 2);
    private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short) 3);
    private static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short) 4);
    private static final TField FLAGS_FIELD_DESC = new TField("flags", TType.I32, (short) 5);
    private static final TField VERSION_FIELD_DESC = new TField("version", TType.I16, (short) 6);
    private static final TField MIN_SUPPORTED_VERSION_FIELD_DESC = new TField("minSupportedVersion", TType.I16, (short) 7);
    private static final TField APP_DATA_FIELD_DESC = new TField("appData", TType.STRING, (short) 8);
    public String sid;
    public String friendlyName;
    public int accessLevel;
    public int security;
    public int flags;
    public short version;
    public short minSupportedVersion;
    public String appData;

    public Description() {
    }

    /**
     * Leaves minSupportedVersion at 0 and appData null.
     */
    public Description(String sid, String friendlyName, int accessLevel, int security, int flags, short version) {
        this.sid = sid;
        this.friendlyName = friendlyName;
        this.accessLevel = accessLevel;
        this.security = security;
        this.flags = flags;
        this.version = version;
    }

    /**
     * Copies all eight fields; the strings are shared with other, which is harmless because
     * strings are immutable.
     */
    public Description(Description other) {
        this(other.sid, other.friendlyName, other.accessLevel, other.security, other.flags, other.version);
        this.minSupportedVersion = other.minSupportedVersion;
        this.appData = other.appData;
    }

    /**
     * Returns a new Description equal to this one, so changing the copy's fields leaves this one
     * untouched.
     */
    public Description deepCopy() {
        return new Description(this);
    }

    public String getSid() {
        return this.sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public short getVersion() {
        return this.version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public void setMinSupportedVersion(short minSupportedVersion) {
        this.minSupportedVersion = minSupportedVersion;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Description)) {
            return false;
        }
        Description other = (Description) obj;
        // ObjectUtils.equals treats two nulls as equal, so descriptions with no sid still compare
        // equal when every other field matches.
        return ObjectUtils.equals(this.sid, other.sid) && ObjectUtils.equals(this.friendlyName, other.friendlyName)
                && this.accessLevel == other.accessLevel && this.security == other.security && this.flags == other.flags
                && this.version == other.version && this.minSupportedVersion == other.minSupportedVersion
                && ObjectUtils.equals(this.appData, other.appData);
    }

    public int hashCode() {
        // Appends the same eight fields that equals compares, so equal descriptions hash alike.
        return new HashCodeBuilder().append(this.sid).append(this.friendlyName).append(this.accessLevel)
                .append(this.security).append(this.flags).append(this.version).append(this.minSupportedVersion)
                .append(this.appData).toHashCode();
    }

    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        // Compares the toString texts character by character. Sids "a" and "b" put the "a" one
        // first because both texts start with the same "Description(sid:" prefix; when the sids
        // are equal, the comparison continues into friendlyName and the later fields as text.
        return toString().compareTo(obj.toString());
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // Fields are matched on both id and type; a field 3 that arrives as anything other
            // than I32, for example, is skipped, and accessLevel keeps its prior value.
            if (field.id == 1 && field.type == TType.STRING) {
                this.sid = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.friendlyName = iprot.readString();
            } else if (field.id == 3 && field.type == TType.I32) {
                this.accessLevel = iprot.readI32();
            } else if (field.id == 4 && field.type == TType.I32) {
                this.security = iprot.readI32();
            } else if (field.id == 5 && field.type == TType.I32) {
                this.flags = iprot.readI32();
            } else if (field.id == 6 && field.type == TType.I16) {
                this.version = iprot.readI16();
            } else if (field.id == 7 && field.type == TType.I16) {
                this.minSupportedVersion = iprot.readI16();
            } else if (field.id == 8 && field.type == TType.STRING) {
                this.appData = iprot.readString();
            } else {
                // Unknown ids are skipped by wire type, so decoding continues with the next field.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Description"));
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        // The int and short fields are always written, even at 0, while null strings are left out:
        // new Description("s", null, 3, 0, 0, (short) 1) writes field 1 and fields 3 through 7,
        // then the stop marker.
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD_DESC);
        oprot.writeI32(this.security);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD_DESC);
        oprot.writeI32(this.flags);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD_DESC);
        oprot.writeI16(this.version);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MIN_SUPPORTED_VERSION_FIELD_DESC);
        oprot.writeI16(this.minSupportedVersion);
        oprot.writeFieldEnd();
        if (this.appData != null) {
            oprot.writeFieldBegin(APP_DATA_FIELD_DESC);
            oprot.writeString(this.appData);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        // Lists all eight fields in id order, and compareTo orders descriptions by this text.
        return "Description(sid:" + this.sid + ", friendlyName:" + this.friendlyName + ", accessLevel:" + this.accessLevel
                + ", security:" + this.security + ", flags:" + this.flags + ", version:" + this.version
                + ", minSupportedVersion:" + this.minSupportedVersion + ", appData:" + this.appData + ")";
    }
}
