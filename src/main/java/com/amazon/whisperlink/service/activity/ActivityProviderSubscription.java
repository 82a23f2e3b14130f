/*
 * Records a subscription to an activity provider (its id, the publishing Device and an expiry time
 * in milliseconds) and converts it to and from a Thrift struct through ThriftFields. read and
 * write pass the members in the same order. equals and hashCode use all three members, while
 * compareTo uses only the id and the expiry.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class ActivityProviderSubscription implements TBase {
    public String subscriptionId;
    public Device publisher;
    public long expirationTimeInMillis;

    public ActivityProviderSubscription() {
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public Device getPublisher() {
        return this.publisher;
    }

    public long getExpirationTimeInMillis() {
        return this.expirationTimeInMillis;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ActivityProviderSubscription)) {
            return false;
        }
        ActivityProviderSubscription other = (ActivityProviderSubscription) obj;
        return new EqualsBuilder().append(subscriptionId, other.subscriptionId).append(publisher, other.publisher)
                .append(expirationTimeInMillis, other.expirationTimeInMillis).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(subscriptionId).append(publisher).append(expirationTimeInMillis)
                .toHashCode();
    }

    public int compareTo(Object obj) {
        // The cast throws ClassCastException for any other type. Ordering is by subscriptionId,
        // then expirationTimeInMillis; publisher is not consulted.
        ActivityProviderSubscription other = (ActivityProviderSubscription) obj;
        return new CompareToBuilder().append(subscriptionId, other.subscriptionId)
                .append(expirationTimeInMillis, other.expirationTimeInMillis).toComparison();
    }

    public void read(TProtocol iprot) throws TException {
        // write passes the same leading 1 and the same member order, so the classes here and the
        // values there must change together; array positions 0 to 2 follow that order.
        Object[] fields = ThriftFields.readValues(iprot, 1, String.class, Device.class, Long.class);
        this.subscriptionId = (String) fields[0];
        this.publisher = (Device) fields[1];
        // A missing expiry comes back as null and is mapped to 0, since unboxing null directly
        // would throw NullPointerException.
        this.expirationTimeInMillis = fields[2] == null ? 0 : (Long) fields[2];
    }

    public void write(TProtocol oprot) throws TException {
        // The long is boxed to Long here, matching the Long.class that read expects in third
        // position.
        ThriftFields.writeValues(oprot, 1, subscriptionId, publisher,
                expirationTimeInMillis);
    }

    public String toString() {
        return "ActivityProviderSubscription(subscriptionId:" + subscriptionId + ", publisher:" + publisher
                + ", expirationTimeInMillis:" + expirationTimeInMillis + ")";
    }
}
