/*
 * Holds what subscribeToChanges and renewSubscriptions return, a SubscriptionCode and an
 * expiration time, sent as field 1 (an i32 code) and field 2 (an i64 time) through ThriftFields.
 */
package com.amazon.whisperlink.service.activity;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class ActivityRegistrarSubscription implements TBase {
    public SubscriptionCode code;
    public long expirationTimeInMillis;

    public ActivityRegistrarSubscription() {
    }

    public ActivityRegistrarSubscription(SubscriptionCode code, long expirationTimeInMillis) {
        this.code = code;
        this.expirationTimeInMillis = expirationTimeInMillis;
    }

    /**
     * Orders by expiration time alone, so two subscriptions with different codes but the same time
     * compare as 0; an argument of another class fails with ClassCastException.
     */
    public int compareTo(Object obj) {
        ActivityRegistrarSubscription other = (ActivityRegistrarSubscription) obj;
        return new CompareToBuilder().append(expirationTimeInMillis, other.expirationTimeInMillis).toComparison();
    }

    public void read(TProtocol iprot) throws TException {
        Object[] fields = ThriftFields.readValues(iprot, 1, SubscriptionCode.class, Long.class);
        this.code = (SubscriptionCode) fields[0];
        // A missing time field comes back as null and is stored as 0.
        this.expirationTimeInMillis = fields[1] == null ? 0 : (Long) fields[1];
    }

    public void write(TProtocol oprot) throws TException {
        ThriftFields.writeValues(oprot, 1, code, expirationTimeInMillis);
    }

    public String toString() {
        return "ActivityRegistrarSubscription(code:" + code + ", expirationTimeInMillis:" + expirationTimeInMillis
                + ")";
    }
}
