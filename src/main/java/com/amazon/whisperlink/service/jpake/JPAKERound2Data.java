/*
 * Holds the three values a participant sends in one round of a Thrift-serialized exchange: a
 * participant id string (field 1), a string "a" (field 2) and a list of strings (field 3). Any
 * field may be null, which counts as unset, and equals, hashCode, compareTo, write and toString
 * all branch on that null check, so an unset list and an empty list behave differently. read fills
 * fields from a protocol until the stop marker, and write emits only the non-null fields in id
 * order, so a round trip keeps the set/unset pattern. validate is called after reading and before
 * writing but checks nothing, so no field is required.
 */
package com.amazon.whisperlink.service.jpake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class JPAKERound2Data implements TBase, Serializable {
    /**
     * Each descriptor pairs a wire name with its type and id; read matches incoming fields by id
     * alone, so changing an id changes which member an incoming value fills, whatever the
     * declaration order here.
     */
    private static final TField A_FIELD_DESC = new TField("a", TType.STRING, (short) 2);
    private static final TField PARTICIPANT_ID_FIELD_DESC = new TField("participantId", TType.STRING, (short) 1);
    private static final TField ZKP_X2S_FIELD_DESC = new TField("zkpX2s", TType.LIST, (short) 3);
    /**
     * Public fields where null means unset, so assigning null directly has the same effect as the
     * unset methods.
     */
    public String a;
    public String participantId;
    public List<String> zkpX2s;

    public JPAKERound2Data() {
    }

    /**
     * Stores the arguments as given; the list reference is kept rather than copied, so later
     * changes to the caller's list show up in this object.
     */
    public JPAKERound2Data(String participantId, String a, List<String> zkpX2s) {
        this();
        this.participantId = participantId;
        this.a = a;
        this.zkpX2s = zkpX2s;
    }

    /**
     * Copies only set fields and leaves the others null; the list is rebuilt into a new ArrayList,
     * so adding to or removing from the copy leaves the source list untouched, while the String
     * elements themselves are shared.
     */
    public JPAKERound2Data(JPAKERound2Data other) {
        if (other.isSetParticipantId()) {
            this.participantId = other.participantId;
        }
        if (other.isSetA()) {
            this.a = other.a;
        }
        if (other.isSetZkpX2s()) {
            List<String> copiedZkpX2s = new ArrayList<>();
            for (String otherElement : other.zkpX2s) {
                copiedZkpX2s.add(otherElement);
            }
            this.zkpX2s = copiedZkpX2s;
        }
    }

    public JPAKERound2Data deepCopy() {
        return new JPAKERound2Data(this);
    }

    /**
     * Resets all three fields to null so every isSet check returns false afterwards.
     */
    public void clear() {
        this.participantId = null;
        this.a = null;
        this.zkpX2s = null;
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
     * Passing true does nothing, since a field becomes set only when a non-null value is assigned;
     * false clears it.
     */
    public void setParticipantIdIsSet(boolean value) {
        if (!value) {
            this.participantId = null;
        }
    }

    public String getA() {
        return this.a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public void unsetA() {
        this.a = null;
    }

    public boolean isSetA() {
        return this.a != null;
    }

    public void setAIsSet(boolean value) {
        if (!value) {
            this.a = null;
        }
    }

    /**
     * Returns 0 both when the list is unset and when it is empty, so use isSetZkpX2s to tell those
     * cases apart.
     */
    public int getZkpX2sSize() {
        return this.zkpX2s == null ? 0 : this.zkpX2s.size();
    }

    /**
     * Returns null rather than an empty iterator when the list is unset, so callers must check
     * before iterating.
     */
    public Iterator<String> getZkpX2sIterator() {
        return this.zkpX2s == null ? null : this.zkpX2s.iterator();
    }

    /**
     * Creates the list lazily on the first add, which turns an unset field into a set one.
     */
    public void addToZkpX2s(String elem) {
        if (this.zkpX2s == null) {
            this.zkpX2s = new ArrayList<>();
        }
        this.zkpX2s.add(elem);
    }

    public List<String> getZkpX2s() {
        return this.zkpX2s;
    }

    public void setZkpX2s(List<String> zkpX2s) {
        this.zkpX2s = zkpX2s;
    }

    public void unsetZkpX2s() {
        this.zkpX2s = null;
    }

    public boolean isSetZkpX2s() {
        return this.zkpX2s != null;
    }

    public void setZkpX2sIsSet(boolean value) {
        if (!value) {
            this.zkpX2s = null;
        }
    }

    /**
     * Anything that is not a JPAKERound2Data, including null, is unequal; otherwise the typed
     * overload decides.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof JPAKERound2Data) {
            return equals((JPAKERound2Data) that);
        }
        return false;
    }

    /**
     * For each field two nulls match, a null against a non-null does not, and two non-nulls must
     * be equal; e.g. two objects with participantId null and a "x" are still unequal if one has an
     * empty zkpX2s list and the other has null.
     */
    public boolean equals(JPAKERound2Data that) {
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
        boolean that_present_a = true;
        boolean this_present_a = this.a != null;
        if (that.a == null) {
            that_present_a = false;
        }
        if (this_present_a || that_present_a) {
            if (this_present_a) {
                if (!(that_present_a && this.a.equals(that.a))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        boolean this_present_zkpX2s = this.zkpX2s != null;
        boolean that_present_zkpX2s = that.zkpX2s != null;
        if (this_present_zkpX2s || that_present_zkpX2s) {
            if (!this_present_zkpX2s) {
                return false;
            }
            if (!that_present_zkpX2s) {
                return false;
            }
            // List equality is element by element and order-sensitive, so the same strings in a
            // different order make the objects unequal.
            if (!this.zkpX2s.equals(that.zkpX2s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A presence flag is appended before each set value so that hashes follow equals, where a null
     * field and a set field never match.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_participantId = this.participantId != null;
        builder.append(present_participantId);
        if (present_participantId) {
            builder.append(this.participantId);
        }
        boolean present_a = this.a != null;
        builder.append(present_a);
        if (present_a) {
            builder.append(this.a);
        }
        boolean present_zkpX2s = this.zkpX2s != null;
        builder.append(present_zkpX2s);
        if (present_zkpX2s) {
            builder.append(this.zkpX2s);
        }
        return builder.toHashCode();
    }

    /**
     * Orders by class name when classes differ, otherwise field by field in id order; for each
     * field an unset value sorts before a set one, values are compared only when both are set, and
     * the first nonzero result decides.
     */
    @Override
    public int compareTo(Object o) {
        if (!getClass().equals(o.getClass())) {
            return getClass().getName().compareTo(o.getClass().getName());
        }
        JPAKERound2Data other = (JPAKERound2Data) o;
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
        lastComparison = TBaseHelper.compareTo(isSetA(), other.isSetA());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetA()) {
            lastComparison = TBaseHelper.compareTo(this.a, other.a);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetZkpX2s(), other.isSetZkpX2s());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetZkpX2s()) {
            lastComparison = TBaseHelper.compareTo(this.zkpX2s, other.zkpX2s);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until the protocol reports STOP, dispatching each by id; a known id with an
     * unexpected wire type, or an unknown id, is skipped instead of failing, and fields absent
     * from the input keep whatever value this object already had.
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
                            this.a = iprot.readString();
                            break;
                        }
                    case 3:
                        if (schemeField.type != TType.LIST) {
                            TProtocolUtil.skip(iprot, schemeField.type);
                            break;
                        }
                        TList list = iprot.readListBegin();
                        // Presizes the list from the count in the list header and replaces any
                        // list this object held before.
                        this.zkpX2s = new ArrayList<>(list.size);
                        for (int i = 0; i < list.size; i++) {
                            this.zkpX2s.add(iprot.readString());
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                        break;
                }
                iprot.readFieldEnd();
            } else {
                iprot.readStructEnd();
                // validate runs only after the whole struct is consumed; since it is empty, no
                // field is required.
                validate();
                return;
            }
        }
    }

    /**
     * Calls validate first, then writes each non-null field with its descriptor in id order 1, 2,
     * 3, and ends with the stop marker that read needs to finish.
     */
    @Override
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("JPAKERound2Data"));
        if (this.participantId != null) {
            oprot.writeFieldBegin(PARTICIPANT_ID_FIELD_DESC);
            oprot.writeString(this.participantId);
            oprot.writeFieldEnd();
        }
        if (this.a != null) {
            oprot.writeFieldBegin(A_FIELD_DESC);
            oprot.writeString(this.a);
            oprot.writeFieldEnd();
        }
        if (this.zkpX2s != null) {
            oprot.writeFieldBegin(ZKP_X2S_FIELD_DESC);
            // The list header carries the element type and the current size, e.g. three strings
            // write TList(STRING, 3) followed by the three strings; an empty list is still written
            // with size 0, so it reads back as set and empty.
            oprot.writeListBegin(new TList(TType.STRING, this.zkpX2s.size()));
            for (String element : this.zkpX2s) {
                oprot.writeString(element);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Prints "null" for unset fields and the list through its own toString, e.g.
     * JPAKERound2Data(participantId:p1, a:null, zkpX2s:[x, y]).
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("JPAKERound2Data(");
        sb.append("participantId:");
        if (this.participantId == null) {
            sb.append("null");
        } else {
            sb.append(this.participantId);
        }
        sb.append(", ");
        sb.append("a:");
        if (this.a == null) {
            sb.append("null");
        } else {
            sb.append(this.a);
        }
        sb.append(", ");
        sb.append("zkpX2s:");
        if (this.zkpX2s == null) {
            sb.append("null");
        } else {
            sb.append(this.zkpX2s);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Empty, so read and write accept any combination of set and unset fields.
     */
    public void validate() throws TException {
    }
}
