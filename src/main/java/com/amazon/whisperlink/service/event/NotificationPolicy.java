/*
 * A Thrift struct that pairs a PolicyType with a numeric value, read and written field by field:
 * field 1 is the type as an i32 and field 2 is the value as an i64.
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

public class NotificationPolicy implements TBase, Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("NotificationPolicy");
    private static final TField POLICY_TYPE_FIELD_DESC = new TField("policyType", TType.I32, (short) 1);
    private static final TField POLICY_VALUE_FIELD_DESC = new TField("policyValue", TType.I64, (short) 2);
    public PolicyType policyType;
    public long policyValue;

    public NotificationPolicy() {
    }

    public NotificationPolicy(PolicyType policyType, long policyValue) {
        this.policyType = policyType;
        this.policyValue = policyValue;
    }

    /**
     * Objects of different classes order by class name. Within this class the order follows the
     * toString text, which is lexicographic, so with the same type a policyValue of 500 sorts
     * before 60 because '5' comes before '6'.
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
            // A field is taken only when both its id and its wire type match; anything else is
            // skipped, including a known id with the wrong type. An unknown type number becomes
            // whatever findByValue returns, which is null.
            if (field.id == 1 && field.type == TType.I32) {
                this.policyType = PolicyType.findByValue(iprot.readI32());
            } else if (field.id == 2 && field.type == TType.I64) {
                this.policyValue = iprot.readI64();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // policyType is left out when null, but policyValue is a primitive and is always written,
        // as 0 if it was never set.
        if (this.policyType != null) {
            oprot.writeFieldBegin(POLICY_TYPE_FIELD_DESC);
            oprot.writeI32(this.policyType.getValue());
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(POLICY_VALUE_FIELD_DESC);
        oprot.writeI64(this.policyValue);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public String toString() {
        return "NotificationPolicy(policyType:" + this.policyType + ", policyValue:" + this.policyValue + ")";
    }
}
