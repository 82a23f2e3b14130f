/*
 * Identifies an activity by a service id and an activity id. It gives value equality, hashing and
 * ordering over that pair, and is encoded as Thrift string fields 1 and 2 through ThriftFields.
 */
package com.amazon.whisperlink.service.activity;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class BasicActivityKey implements TBase {
    public String serviceId;
    public String activityId;

    public BasicActivityKey() {
    }

    public BasicActivityKey(String serviceId, String activityId) {
        this.serviceId = serviceId;
        this.activityId = activityId;
    }

    /**
     * Copies the two string references; strings are immutable, so the copy is independent of
     * other.
     */
    public BasicActivityKey(BasicActivityKey other) {
        this(other.serviceId, other.activityId);
    }

    /**
     * Each field matches when both are null or both hold equal strings. hashCode uses the same two
     * fields in the same order, so equal keys hash alike and work as map or set keys.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicActivityKey)) {
            return false;
        }
        BasicActivityKey other = (BasicActivityKey) obj;
        return (serviceId == null ? other.serviceId == null : serviceId.equals(other.serviceId))
                && (activityId == null ? other.activityId == null : activityId.equals(other.activityId));
    }

    public int hashCode() {
        return new HashCodeBuilder().append(serviceId).append(activityId).toHashCode();
    }

    /**
     * Sorts by serviceId first and looks at activityId only when the serviceIds tie; an argument
     * that is not a BasicActivityKey fails with ClassCastException.
     */
    public int compareTo(Object obj) {
        BasicActivityKey other = (BasicActivityKey) obj;
        return new CompareToBuilder().append(serviceId, other.serviceId).append(activityId, other.activityId)
                .toComparison();
    }

    public void read(TProtocol iprot) throws TException {
        Object[] fields = ThriftFields.readValues(iprot, 1, String.class, String.class);
        this.serviceId = (String) fields[0];
        this.activityId = (String) fields[1];
    }

    public void write(TProtocol oprot) throws TException {
        ThriftFields.writeValues(oprot, 1, serviceId, activityId);
    }

    public String toString() {
        return "BasicActivityKey(serviceId:" + serviceId + ", activityId:" + activityId + ")";
    }
}
