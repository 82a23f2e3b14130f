/*
 * Holds a participant id (field 1) and a MAC tag string (field 2) for Thrift serialization, with
 * null meaning unset for each. The accessors, equals, hashCode and compareTo all branch on those
 * null checks. read and write map the two fields to and from a protocol by id, and write emits
 * only the set ones. validate runs after each read and before each write but checks nothing, so
 * either field may be absent.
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

public class JPAKERound3Data implements TBase, Serializable {
    /**
     * Descriptors give the wire name, type and id; incoming fields are matched by id, so the ids
     * decide which member a received value fills.
     */
    private static final TField MAC_TAG_FIELD_DESC = new TField("macTag", TType.STRING, (short) 2);
    private static final TField PARTICIPANT_ID_FIELD_DESC = new TField("participantId", TType.STRING, (short) 1);
    public String macTag;
    public String participantId;

    public JPAKERound3Data() {
    }

    /**
     * Stores both strings as given; passing null leaves the matching field unset.
     */
    public JPAKERound3Data(String participantId, String macTag) {
        this();
        this.participantId = participantId;
        this.macTag = macTag;
    }

    /**
     * Copies each set field while unset ones stay null, so the copy has the same set/unset pattern
     * as the source.
     */
    public JPAKERound3Data(JPAKERound3Data other) {
        if (other.isSetParticipantId()) {
            this.participantId = other.participantId;
        }
        if (other.isSetMacTag()) {
            this.macTag = other.macTag;
        }
    }

    public JPAKERound3Data deepCopy() {
        return new JPAKERound3Data(this);
    }

    /**
     * Sets both fields to null so isSetParticipantId and isSetMacTag return false.
     */
    public void clear() {
        this.participantId = null;
        this.macTag = null;
    }

    public String getParticipantId() {
        return this.participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void unsetParticipantId() {
        this.participantId = null;
    }

    public boolean isSetParticipantId() {
        return this.participantId != null;
    }

    /**
     * Only false has an effect, clearing the id; true leaves it as it is, since the id counts as
     * set only once a non-null string is assigned.
     */
    public void setParticipantIdIsSet(boolean value) {
        if (!value) {
            this.participantId = null;
        }
    }

    public String getMacTag() {
        return this.macTag;
    }

    public void setMacTag(String macTag) {
        this.macTag = macTag;
    }

    public void unsetMacTag() {
        this.macTag = null;
    }

    public boolean isSetMacTag() {
        return this.macTag != null;
    }

    public void setMacTagIsSet(boolean value) {
        if (!value) {
            this.macTag = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof JPAKERound3Data) {
            return equals((JPAKERound3Data) that);
        }
        return false;
    }

    /**
     * Two nulls in the same field match, a null against a non-null does not, and two non-nulls
     * must be equal strings; e.g. ("p", null) equals ("p", null) but not ("p", "t").
     */
    public boolean equals(JPAKERound3Data that) {
        if (that == null) {
            return false;
        }
        boolean this_present_participantId = true;
        if (this.participantId == null) {
            this_present_participantId = false;
        }
        boolean that_present_participantId = true;
        if (that.participantId == null) {
            that_present_participantId = false;
        }
        if (this_present_participantId || that_present_participantId) {
            if (this_present_participantId) {
                if (!(that_present_participantId && this.participantId.equals(that.participantId))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        boolean that_present_macTag = true;
        boolean this_present_macTag = this.macTag != null;
        if (that.macTag == null) {
            that_present_macTag = false;
        }
        if (this_present_macTag || that_present_macTag) {
            if (this_present_macTag) {
                if (!(that_present_macTag && this.macTag.equals(that.macTag))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A presence flag is appended before each set value so that equal objects, which need matching
     * null patterns, get equal hashes.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_participantId = this.participantId != null;
        builder.append(present_participantId);
        if (present_participantId) {
            builder.append(this.participantId);
        }
        boolean present_macTag = this.macTag != null;
        builder.append(present_macTag);
        if (present_macTag) {
            builder.append(this.macTag);
        }
        return builder.toHashCode();
    }

    /**
     * Different classes order by class name; otherwise participantId is compared first and then
     * macTag, an unset field sorts before a set one, set values compare as strings, and the first
     * nonzero result decides.
     */
    @Override
    public int compareTo(Object o) {
        if (!getClass().equals(o.getClass())) {
            return getClass().getName().compareTo(o.getClass().getName());
        }
        JPAKERound3Data other = (JPAKERound3Data) o;
        int lastComparison = 0;
        lastComparison = TBaseHelper.compareTo(isSetParticipantId(), other.isSetParticipantId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetParticipantId()) {
            lastComparison = TBaseHelper.compareTo(this.participantId, other.participantId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetMacTag(), other.isSetMacTag());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMacTag()) {
            lastComparison = TBaseHelper.compareTo(this.macTag, other.macTag);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Loops until a STOP field; ids 1 and 2 are read only when their wire type is STRING and
     * anything else is skipped, so a field missing from the input keeps its prior value on this
     * object.
     */
    @Override
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField schemeField = iprot.readFieldBegin();
            if (schemeField.type != TType.STOP) {
                switch (schemeField.id) {
                    case 1:
                        if (schemeField.type != TType.STRING) {
                            TProtocolUtil.skip(iprot, schemeField.type);
                            break;
                        } else {
                            this.participantId = iprot.readString();
                            break;
                        }
                    case 2:
                        if (schemeField.type != TType.STRING) {
                            TProtocolUtil.skip(iprot, schemeField.type);
                            break;
                        } else {
                            this.macTag = iprot.readString();
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                        break;
                }
                iprot.readFieldEnd();
            } else {
                iprot.readStructEnd();
                validate();
                return;
            }
        }
    }

    /**
     * Writes participantId then macTag, each only if non-null, then the stop marker that read
     * waits for; an object with both fields unset writes just an empty struct.
     */
    @Override
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("JPAKERound3Data"));
        if (this.participantId != null) {
            oprot.writeFieldBegin(PARTICIPANT_ID_FIELD_DESC);
            oprot.writeString(this.participantId);
            oprot.writeFieldEnd();
        }
        if (this.macTag != null) {
            oprot.writeFieldBegin(MAC_TAG_FIELD_DESC);
            oprot.writeString(this.macTag);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Shows "null" for an unset field, e.g. JPAKERound3Data(participantId:p1, macTag:null).
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("JPAKERound3Data(");
        sb.append("participantId:");
        if (this.participantId == null) {
            sb.append("null");
        } else {
            sb.append(this.participantId);
        }
        sb.append(", ");
        sb.append("macTag:");
        if (this.macTag == null) {
            sb.append("null");
        } else {
            sb.append(this.macTag);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Empty, so read and write never reject a missing field.
     */
    public void validate() throws TException {
    }
}
