/*
 * Pairs a property key with a NotificationPolicy as a Thrift struct, with the key as string field
 * 1 and the policy as nested struct field 2.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class PropertySubscriptionInfo implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("PropertySubscriptionInfo");
    private static final TField KEY_FIELD_DESC = new TField("key", TType.STRING, (short) 1);
    private static final TField NOTIFICATION_POLICY_FIELD_DESC = new TField("notificationPolicy", TType.STRUCT, (short) 2);
    public String key;
    public NotificationPolicy notificationPolicy;

    public PropertySubscriptionInfo() {
    }

    public PropertySubscriptionInfo(String key, NotificationPolicy notificationPolicy) {
        this.key = key;
        this.notificationPolicy = notificationPolicy;
    }

    /**
     * The order follows the toString text, which has the key first and the policy's own toString
     * after it, so the key text mostly decides; for example, key a comes before key b, and equal
     * keys fall back to the policy text.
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
                this.key = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                this.notificationPolicy = new NotificationPolicy();
                this.notificationPolicy.read(iprot);
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // Null members are left out; a policy that is present writes its own struct inside field
        // 2.
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            oprot.writeString(this.key);
            oprot.writeFieldEnd();
        }
        if (this.notificationPolicy != null) {
            oprot.writeFieldBegin(NOTIFICATION_POLICY_FIELD_DESC);
            this.notificationPolicy.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "PropertySubscriptionInfo(key:" + this.key + ", notificationPolicy:" + this.notificationPolicy + ")";
    }
}
