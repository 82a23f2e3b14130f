/*
 * Holds one service on one device as the endpoint applications see. The Builder gathers the
 * device's uuid and name from a Device, the service's id, access level, version and app data from
 * a Description, and any extra key/value pairs. build then freezes these into an instance. equals
 * and hashCode use all seven fields, extended info included, while toString shows only uuid,
 * service id and version.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperplay.ServiceEndpoint;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable ServiceEndpoint, equal to another with the same values.
 */
public class ServiceEndpointImpl implements ServiceEndpoint {
    private final String uuid;
    private final String friendlyName;
    private final String serviceId;
    private final int accessLevel;
    private final short version;
    private final String applicationData;
    /**
     * Owned by this instance and never exposed by a getter, so it cannot change after build.
     */
    private final Map<String, Object> extendedInfo;

    private ServiceEndpointImpl(Builder builder) {
        uuid = builder.uuid;
        friendlyName = builder.friendlyName;
        serviceId = builder.serviceId;
        accessLevel = builder.accessLevel;
        version = builder.version;
        applicationData = builder.applicationData;
        // Copies the builder's map, so puts made after build do not reach this endpoint. The copy
        // is shallow: the value objects are shared.
        extendedInfo = new HashMap<String, Object>(builder.extendedInfo);
    }

    public String getUuid() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public short getVersion() {
        return version;
    }

    public String getApplicationData() {
        return applicationData;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(obj instanceof ServiceEndpointImpl)) {
            return false;
        }
        ServiceEndpointImpl other = (ServiceEndpointImpl) obj;
        // EqualsBuilder treats two null fields as equal, so endpoints built without fromDevice or
        // fromDescription can still match each other.
        return new EqualsBuilder().append(uuid, other.uuid).append(friendlyName, other.friendlyName)
                .append(serviceId, other.serviceId).append(accessLevel, other.accessLevel)
                .append(version, other.version).append(applicationData, other.applicationData)
                .append(extendedInfo, other.extendedInfo).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal endpoints always hash alike.
        return new HashCodeBuilder().append(uuid).append(friendlyName).append(serviceId).append(accessLevel)
                .append(version).append(applicationData).append(extendedInfo).toHashCode();
    }

    @Override
    public String toString() {
        return "ServiceEndpoint[uuid=" + uuid + ", sid=" + serviceId + ", version=" + version + "]";
    }

    /**
     * Fields that are never set stay null or zero in the built endpoint. A later fromDevice or
     * fromDescription call overwrites the values of an earlier one. Each build gets its own copy
     * of the map, so one builder can produce several endpoints.
     */
    public static class Builder {
        private String uuid;
        private String friendlyName;
        private String serviceId;
        private int accessLevel;
        private short version;
        private String applicationData;
        private final Map<String, Object> extendedInfo = new HashMap<String, Object>();

        public Builder fromDevice(Device device) {
            uuid = device.getUuid();
            friendlyName = device.getFriendlyName();
            return this;
        }

        /**
         * Reads the Description's public fields directly, so unset fields come through as null or
         * zero.
         */
        public Builder fromDescription(Description description) {
            serviceId = description.sid;
            accessLevel = description.accessLevel;
            version = description.version;
            applicationData = description.appData;
            return this;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public Builder extendedInfo(String key, Object value) {
            extendedInfo.put(key, value);
            return this;
        }

        public ServiceEndpointImpl build() {
            return new ServiceEndpointImpl(this);
        }
    }
}
