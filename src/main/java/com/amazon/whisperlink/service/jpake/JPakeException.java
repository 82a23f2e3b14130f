/*
 * Checked exception that can also travel as a Thrift struct with one optional string field,
 * "message" with id 1. A null field means the field is unset. getMessage returns this field rather
 * than anything passed to the Exception superclass. Equality, hashing and ordering first compare
 * whether the message is set and then compare its value. read and write move the field through a
 * Thrift protocol, and both call validate.
 */
package com.amazon.whisperlink.service.jpake;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class JPakeException extends Exception implements TBase, Serializable {
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short) 1);

    public String message;

    /**
     * The message is never handed to the Exception superclass, which is why getMessage is
     * overridden to return the field.
     */
    public JPakeException() { }

    public JPakeException(String message) {
        this();
        this.message = message;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public JPakeException(JPakeException other) {
        if (other.isSetMessage()) {
            this.message = other.message;
        }
    }

    public JPakeException deepCopy() {
        return new JPakeException(this);
    }

    public void clear() {
        this.message = null;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void unsetMessage() {
        this.message = null;
    }

    public boolean isSetMessage() {
        return this.message != null;
    }

    /**
     * Passing true has no effect; only false clears the message.
     */
    public void setMessageIsSet(boolean value) {
        if (!value) {
            this.message = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (that instanceof JPakeException) {
            return this.equals((JPakeException)that);
        }

        return false;
    }

    /**
     * Two exceptions with no message are equal; if only one has a message they differ; otherwise
     * the strings are compared.
     */
    public boolean equals(JPakeException that) {
        if (that == null) {
            return false;
        }

        boolean thisPresentMessage = true && this.isSetMessage();
        boolean thatPresentMessage = true && that.isSetMessage();
        if (thisPresentMessage || thatPresentMessage) {
            if (!(thisPresentMessage && thatPresentMessage)) {
                return false;
            }
            if (!this.message.equals(that.message)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        // The presence flag is hashed before the value, matching equals, so two exceptions without
        // a message hash the same.
        boolean present_message = true && (isSetMessage());
        builder.append(present_message);
        if (present_message) {
            builder.append(message);
        }

        return builder.toHashCode();
    }

    @Override
    public int compareTo(Object other) {
        // Objects of different classes are ordered by class name. For example, any other class
        // name that sorts before this one compares as less.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        JPakeException typedOther = (JPakeException)other;

        // Boolean false sorts before true, so an exception without a message comes before one with
        // a message.
        lastComparison = Boolean.valueOf(isSetMessage()).compareTo(typedOther.isSetMessage());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMessage()) {
            lastComparison = TBaseHelper.compareTo(this.message, typedOther.message);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        // Fields are read until STOP. Field 1 sets the message only when its wire type is STRING;
        // a wrong type or an unknown id is skipped, so extra fields do not break reading.
        while (true)
        {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1: // MESSAGE
                    if (field.type == TType.STRING) {
                        this.message = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        validate();
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(new TStruct("JPakeException"));
        // A null message is left out of the output entirely, so reading the data back leaves
        // message null.
        if (this.message != null) {
            oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
            oprot.writeString(this.message);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("JPakeException(");
        sb.append("message:");
        if (this.message == null) {
            sb.append("null");
        } else {
            sb.append(this.message);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * No checks are made here, so read and write accept any message, including null.
     */
    public void validate() throws TException {
    }

}
