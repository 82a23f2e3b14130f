/*
 * Describes one activity by its key, type, access level, properties and involved devices, and
 * encodes these as Thrift fields 1 to 5 in that order through ThriftFields, with the two lists
 * sent as lists of structs.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class WPActivity implements TBase {
    public BasicActivityKey key;
    public String type;
    public ActivityAccessLevel accessLevel;
    public List<Property> properties;
    public List<Device> devicesInvolved;

    public WPActivity() {
    }

    /**
     * Leaves both lists null, as read also does when field 4 or 5 is absent.
     */
    public WPActivity(BasicActivityKey key, String type, ActivityAccessLevel accessLevel) {
        this.key = key;
        this.type = type;
        this.accessLevel = accessLevel;
    }

    /**
     * Makes a new key and new lists, but the Property and Device elements are shared with other,
     * so a change to an element shows in both activities.
     */
    public WPActivity(WPActivity other) {
        this(other.key == null ? null : new BasicActivityKey(other.key), other.type, other.accessLevel);
        if (other.properties != null) {
            this.properties = new ArrayList<Property>(other.properties);
        }
        if (other.devicesInvolved != null) {
            this.devicesInvolved = new ArrayList<Device>(other.devicesInvolved);
        }
    }

    public BasicActivityKey getKey() {
        return this.key;
    }

    public ActivityAccessLevel getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(ActivityAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * Orders by key and then by type; access level and the lists are ignored, so activities that
     * differ only there compare as 0.
     */
    public int compareTo(Object obj) {
        WPActivity other = (WPActivity) obj;
        return new CompareToBuilder().append(key, other.key).append(type, other.type).toComparison();
    }

    @SuppressWarnings("unchecked")
    public void read(TProtocol iprot) throws TException {
        // The kinds for fields 4 and 5 name element classes because those fields are lists; the
        // access level is read through ActivityAccessLevel's findByValue.
        Object[] fields = ThriftFields.readValues(iprot, 1, BasicActivityKey.class, String.class,
                ActivityAccessLevel.class, Property.class, Device.class);
        this.key = (BasicActivityKey) fields[0];
        this.type = (String) fields[1];
        this.accessLevel = (ActivityAccessLevel) fields[2];
        this.properties = (List<Property>) fields[3];
        this.devicesInvolved = (List<Device>) fields[4];
    }

    public void write(TProtocol oprot) throws TException {
        // The argument order here must match the kinds order in read, since position decides the
        // field id.
        ThriftFields.writeValues(oprot, 1, key, type, accessLevel, properties, devicesInvolved);
    }

    public String toString() {
        return "WPActivity(key:" + key + ", type:" + type + ", accessLevel:" + accessLevel + ", properties:"
                + properties + ", devicesInvolved:" + devicesInvolved + ")";
    }
}
