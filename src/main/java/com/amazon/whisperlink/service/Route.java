/*
 * Holds one network route for a service (an IPv4 address string, a hardware address, an unsecure
 * and a secure port, and a URI) and converts it to and from a Thrift struct. Object fields count
 * as present when non-null. The two int ports use a two-slot flag array instead, because 0 is also
 * a legal port value. equals, hashCode, toString and write all consult those flags, so a port
 * assigned straight to its public field, without its setter, is treated as unset everywhere.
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

public class Route implements TBase, Serializable {
    /**
     * Field ids 1 to 5 here must match the ids tested in read; changing one without the other
     * makes the reading side skip that field.
     */
    private static final TField IPV4_FIELD_DESC = new TField("ipv4", TType.STRING, (short) 1);
    private static final TField HARDWARE_ADDR_FIELD_DESC = new TField("hardwareAddr", TType.STRING, (short) 2);
    private static final TField UNSECURE_PORT_FIELD_DESC = new TField("unsecurePort", TType.I32, (short) 3);
    private static final TField SECURE_PORT_FIELD_DESC = new TField("securePort", TType.I32, (short) 4);
    private static final TField URI_FIELD_DESC = new TField("uri", TType.STRING, (short) 5);
    /**
     * Slot 0 marks unsecurePort as set and slot 1 marks securePort; only the setters turn them on,
     * and nothing in this class clears them.
     */
    private boolean[] __isset_vector = new boolean[2];
    public String ipv4;
    public String hardwareAddr;
    public int unsecurePort;
    public int securePort;
    public String uri;

    public Route() {
    }

    public String getIpv4() {
        return this.ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public boolean isSetIpv4() {
        return this.ipv4 != null;
    }

    public String getHardwareAddr() {
        return this.hardwareAddr;
    }

    public void setHardwareAddr(String hardwareAddr) {
        this.hardwareAddr = hardwareAddr;
    }

    public boolean isSetHardwareAddr() {
        return this.hardwareAddr != null;
    }

    public int getUnsecurePort() {
        return this.unsecurePort;
    }

    public void setUnsecurePort(int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[0] = true;
    }

    public boolean isSetUnsecurePort() {
        return this.__isset_vector[0];
    }

    public int getSecurePort() {
        return this.securePort;
    }

    public void setSecurePort(int securePort) {
        this.securePort = securePort;
        this.__isset_vector[1] = true;
    }

    public boolean isSetSecurePort() {
        return this.__isset_vector[1];
    }

    public String getUri() {
        return this.uri;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Route)) {
            return false;
        }
        Route other = (Route) obj;
        // Ports are compared only when set on both sides, so two routes with both ports unset are
        // equal even if the raw int fields differ, while a set port never equals an unset one.
        return ObjectUtils.equals(this.ipv4, other.ipv4)
                && ObjectUtils.equals(this.hardwareAddr, other.hardwareAddr)
                && isSetUnsecurePort() == other.isSetUnsecurePort()
                && (!isSetUnsecurePort() || this.unsecurePort == other.unsecurePort)
                && isSetSecurePort() == other.isSetSecurePort()
                && (!isSetSecurePort() || this.securePort == other.securePort)
                && ObjectUtils.equals(this.uri, other.uri);
    }

    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(this.ipv4).append(this.hardwareAddr);
        // An unset port hashes as -1, so unset and explicitly set to -1 give the same hash; that
        // is allowed because equals still tells them apart.
        hashCodeBuilder.append(isSetUnsecurePort() ? this.unsecurePort : -1);
        hashCodeBuilder.append(isSetSecurePort() ? this.securePort : -1);
        hashCodeBuilder.append(this.uri);
        return hashCodeBuilder.toHashCode();
    }

    public int compareTo(Object obj) {
        // Objects of another class are ordered by fully qualified class name; a null argument
        // throws NullPointerException here.
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        return toString().compareTo(obj.toString());
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        // Reads fields until the STOP marker. Nothing is reset first, so fields absent from the
        // input keep whatever values this object already held.
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.id == 1 && field.type == TType.STRING) {
                this.ipv4 = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.hardwareAddr = iprot.readString();
            } else if (field.id == 3 && field.type == TType.I32) {
                // Going through the setter also marks the port as set, unlike the direct string
                // assignments.
                setUnsecurePort(iprot.readI32());
            } else if (field.id == 4 && field.type == TType.I32) {
                setSecurePort(iprot.readI32());
            } else if (field.id == 5 && field.type == TType.STRING) {
                this.uri = iprot.readString();
            } else {
                // Unknown ids, and known ids arriving with an unexpected type, are skipped so the
                // rest of the struct still decodes.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Route"));
        // Null strings and unset ports are left out of the output entirely, so a reader sees them
        // as absent rather than empty or zero.
        if (this.ipv4 != null) {
            oprot.writeFieldBegin(IPV4_FIELD_DESC);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (this.hardwareAddr != null) {
            oprot.writeFieldBegin(HARDWARE_ADDR_FIELD_DESC);
            oprot.writeString(this.hardwareAddr);
            oprot.writeFieldEnd();
        }
        if (isSetUnsecurePort()) {
            oprot.writeFieldBegin(UNSECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (isSetSecurePort()) {
            oprot.writeFieldBegin(SECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        if (this.uri != null) {
            oprot.writeFieldBegin(URI_FIELD_DESC);
            oprot.writeString(this.uri);
            oprot.writeFieldEnd();
        }
        // The stop marker ends the field list that read loops over.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "Route(ipv4:" + this.ipv4 + ", hardwareAddr:" + this.hardwareAddr + ", unsecurePort:"
                + (isSetUnsecurePort() ? String.valueOf(this.unsecurePort) : "unset") + ", securePort:"
                + (isSetSecurePort() ? String.valueOf(this.securePort) : "unset") + ", uri:" + this.uri + ")";
    }
}
