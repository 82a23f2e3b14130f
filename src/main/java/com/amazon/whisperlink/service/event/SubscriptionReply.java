/*
 * A Thrift struct that answers a subscription with an id, an expiration time, a result code, a
 * reason code and the properties that were subscribed, read and written field by field as ids 1 to
 * 5. Reading accepts fields in any order and skips unknown ones. Writing leaves out null members
 * but always sends the expiration time.
 */
package com.amazon.whisperlink.service.event;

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

public class SubscriptionReply implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("SubscriptionReply");
    private static final TField SUBSCRIPTION_ID_FIELD_DESC = new TField("subscriptionId", TType.STRING, (short) 1);
    private static final TField EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new TField("expirationTimeInMillis", TType.I64, (short) 2);
    private static final TField RESULT_FIELD_DESC = new TField("result", TType.I32, (short) 3);
    private static final TField REASON_FIELD_DESC = new TField("reason", TType.I32, (short) 4);
    private static final TField SUBSCRIBED_PROPERTIES_FIELD_DESC = new TField("subscribedProperties", TType.LIST, (short) 5);
    public String subscriptionId;
    public long expirationTimeInMillis;
    public SubscriptionResult result;
    public SubscriptionResultReason reason;
    public List<Property> subscribedProperties;

    /**
     * There is only a no-argument constructor, so callers set the public fields directly.
     */
    public SubscriptionReply() {
    }

    /**
     * The order follows the toString text, so the subscription id mostly decides first and then
     * the expiration time is compared as digits; for example, 900 sorts after 1000 because '9'
     * follows '1'.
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
            // Each branch needs a matching id and wire type; on a mismatch the field is skipped,
            // so a peer that sends field 2 as an i32 leaves expirationTimeInMillis at its earlier
            // value.
            if (field.id == 1 && field.type == TType.STRING) {
                this.subscriptionId = iprot.readString();
            } else if (field.id == 2 && field.type == TType.I64) {
                this.expirationTimeInMillis = iprot.readI64();
            } else if (field.id == 3 && field.type == TType.I32) {
                this.result = SubscriptionResult.findByValue(iprot.readI32());
            } else if (field.id == 4 && field.type == TType.I32) {
                this.reason = SubscriptionResultReason.findByValue(iprot.readI32());
            } else if (field.id == 5 && field.type == TType.LIST) {
                // The list header gives the element count and each element is read as a Property
                // struct; a count of 0 gives an empty list rather than null, unlike an absent
                // field.
                TList list = iprot.readListBegin();
                this.subscribedProperties = new ArrayList<Property>(list.size);
                for (int i = 0; i < list.size; i++) {
                    Property property = new Property();
                    property.read(iprot);
                    this.subscribedProperties.add(property);
                }
                iprot.readListEnd();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.subscriptionId != null) {
            oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
            oprot.writeString(this.subscriptionId);
            oprot.writeFieldEnd();
        }
        // expirationTimeInMillis is a primitive, so it is always written, as 0 if it was never
        // set.
        oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
        oprot.writeI64(this.expirationTimeInMillis);
        oprot.writeFieldEnd();
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }
        if (this.reason != null) {
            oprot.writeFieldBegin(REASON_FIELD_DESC);
            oprot.writeI32(this.reason.getValue());
            oprot.writeFieldEnd();
        }
        // A null list is left out, but an empty list is written with size 0, so the reader can
        // tell the two apart.
        if (this.subscribedProperties != null) {
            oprot.writeFieldBegin(SUBSCRIBED_PROPERTIES_FIELD_DESC);
            // The header carries the element type and the count taken from size(), which tells the
            // reader how many Property structs follow.
            oprot.writeListBegin(new TList(TType.STRUCT, this.subscribedProperties.size()));
            for (Property property : this.subscribedProperties) {
                property.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "SubscriptionReply(subscriptionId:" + this.subscriptionId + ", expirationTimeInMillis:"
                + this.expirationTimeInMillis + ", result:" + this.result + ", reason:" + this.reason
                + ", subscribedProperties:" + this.subscribedProperties + ")";
    }
}
