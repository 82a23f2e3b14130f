/*
 * Holds one identifier string, two further strings and two lists of strings, and moves them to and
 * from an Apache Thrift protocol as a struct with field ids 1 to 5. A field counts as present
 * exactly when it is non-null, and every accessor, equality check, hash, ordering and the
 * serializer use that single rule. The read method pulls fields from the protocol until a STOP
 * marker and fills whichever of the five it recognises. The write method emits only the present
 * fields in id order and then the STOP marker that read relies on. Because the fields are public,
 * direct assignment and the accessors change the same state.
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

/**
 * Raw types are needed because the class implements the raw TBase interface and its compareTo
 * takes a plain Object that it casts itself.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JPAKERound1Data implements TBase, Serializable{
    // There are no separate isset flags here, so assigning null to any of these five fields both
    // unsets it and drops it from write, equals, hashCode and compareTo.
    public String participantId;
    public String gx1;
    public String gx2;
    public List<String> zkpX1;
    public List<String> zkpX2;

    // Each descriptor pairs a field name with its wire type and id, and write sends these. Read
    // matches only the numeric ids in its switch, so an id changed here and not there would break
    // round trips.
    private static final TField PARTICIPANT_ID_FIELD_DESC = new TField("participantId", TType.STRING, (short)1);
    private static final TField GX1_FIELD_DESC = new TField("gx1", TType.STRING, (short)2);
    private static final TField GX2_FIELD_DESC = new TField("gx2", TType.STRING, (short)3);
    private static final TField ZKP_X1_FIELD_DESC = new TField("zkpX1", TType.LIST, (short)4);
    private static final TField ZKP_X2_FIELD_DESC = new TField("zkpX2", TType.LIST, (short)5);

    public JPAKERound1Data() {
    }

    // Stores the given references unchanged, so the two lists are shared with the caller and later
    // changes to the caller's lists show up in this object.
    public JPAKERound1Data(
            String participantId, 
            String gx1, 
            String gx2, 
            List<String> zkpX1, 
            List<String> zkpX2) {
        this();
        this.participantId = participantId;
        this.gx1 = gx1;
        this.gx2 = gx2;
        this.zkpX1 = zkpX1;
        this.zkpX2 = zkpX2;
    }      

    // Strings are immutable and are shared, but each list is rebuilt as a new ArrayList with the
    // same elements, so adding to the copy's list leaves the source untouched. Null fields in the
    // source stay null here, and a null source throws NullPointerException on the first field
    // access.
    public JPAKERound1Data(JPAKERound1Data other) {
        if (other.participantId != null) {
            this.participantId = other.participantId;
        }
        if (other.gx1 != null) {
            this.gx1 = other.gx1;
        }
        if (other.gx2 != null) {
            this.gx2 = other.gx2;
        }
        if (other.zkpX1 != null) {
            List<String> __this__zkpX1 = new ArrayList<String>();
            for (String other_element : other.zkpX1) {
                __this__zkpX1.add(other_element);
            }
            this.zkpX1 = __this__zkpX1;
        }
        if (other.zkpX2 != null) {
            List<String> __this__zkpX2 = new ArrayList<String>();
            for (String other_element : other.zkpX2) {
                __this__zkpX2.add(other_element);
            }
            this.zkpX2 = __this__zkpX2;
        }
    }

    // Delegates to the copy constructor, so the copy shares no list object with this instance.
    public JPAKERound1Data deepCopy() {
        return new JPAKERound1Data(this);
    }

    // Returns every field to the unset state that read and write treat as absent.
    public void clear() {
        this.participantId = null;
        this.gx1 = null;
        this.gx2 = null;
        this.zkpX1 = null;
        this.zkpX2 = null;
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

    // Passing true does nothing, because presence only follows from a non-null value; only false
    // has an effect, and it clears the field.
    public void setParticipantIdIsSet(boolean value) {
        if (!value) {
            this.participantId = null;
        }
    }

    public String getGx1() {
        return this.gx1;
    }

    public void setGx1(String gx1) {
        this.gx1 = gx1;
    }

    public void unsetGx1() {
        this.gx1 = null;
    }

    public boolean isSetGx1() {
        return this.gx1 != null;
    }

    public void setGx1IsSet(boolean value) {
        if (!value) {
            this.gx1 = null;
        }
    }

    public String getGx2() {
        return this.gx2;
    }

    public void setGx2(String gx2) {
        this.gx2 = gx2;
    }

    public void unsetGx2() {
        this.gx2 = null;
    }

    public boolean isSetGx2() {
        return this.gx2 != null;
    }

    public void setGx2IsSet(boolean value) {
        if (!value) {
            this.gx2 = null;
        }
    }

    // Returns 0 both when the list is unset and when it is empty, so callers that must tell these
    // apart need isSetZkpX1.
    public int getZkpX1Size() {
        return (this.zkpX1 == null) ? 0 : this.zkpX1.size();
    }

    // Returns null rather than an empty iterator when the list is unset, so callers must check the
    // result before looping.
    public Iterator<String> getZkpX1Iterator() {
        return (this.zkpX1 == null) ? null : this.zkpX1.iterator();
    }

    // Creates the list on first use; otherwise it appends to whatever list is stored, so a list
    // handed in through setZkpX1 or the constructor is changed in place.
    public void addToZkpX1(String elem) {
        if (this.zkpX1 == null) {
            this.zkpX1 = new ArrayList<String>();
        }
        this.zkpX1.add(elem);
    }

    public List<String> getZkpX1() {
        return this.zkpX1;
    }

    public void setZkpX1(List<String> zkpX1) {
        this.zkpX1 = zkpX1;
    }

    public void unsetZkpX1() {
        this.zkpX1 = null;
    }

    public boolean isSetZkpX1() {
        return this.zkpX1 != null;
    }

    public void setZkpX1IsSet(boolean value) {
        if (!value) {
            this.zkpX1 = null;
        }
    }

    public int getZkpX2Size() {
        return (this.zkpX2 == null) ? 0 : this.zkpX2.size();
    }

    // As with the first list, a null result means unset, not empty.
    public Iterator<String> getZkpX2Iterator() {
        return (this.zkpX2 == null) ? null : this.zkpX2.iterator();
    }

    // Lazily creates the list and appends in place, just as addToZkpX1 does.
    public void addToZkpX2(String elem) {
        if (this.zkpX2 == null) {
            this.zkpX2 = new ArrayList<String>();
        }
        this.zkpX2.add(elem);
    }

    public List<String> getZkpX2() {
        return this.zkpX2;
    }

    public void setZkpX2(List<String> zkpX2) {
        this.zkpX2 = zkpX2;
    }

    public void unsetZkpX2() {
        this.zkpX2 = null;
    }

    public boolean isSetZkpX2() {
        return this.zkpX2 != null;
    }

    public void setZkpX2IsSet(boolean value) {
        if (!value) {
            this.zkpX2 = null;
        }
    }

    // Anything that is not a JPAKERound1Data, including null, is unequal; otherwise the typed
    // overload decides.
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof JPAKERound1Data) {
            return this.equals((JPAKERound1Data)that);
        }
        return false;
    }

    // Each field follows the same rule: both unset is a match, only one set is a mismatch, and
    // both set compares values with equals. For example, zkpX1 null against an empty list is
    // unequal because the empty list counts as set, while ["a","b"] against ["a","b"] is equal
    // because List.equals compares elements in order.
    public boolean equals(JPAKERound1Data that) {
        if (that == null) {
            return false;
        }

        // The true && prefix does not change the result; only the isSet call matters.
        boolean this_present_participantId = true && this.isSetParticipantId();
        boolean that_present_participantId = true && that.isSetParticipantId();
        if (this_present_participantId || that_present_participantId) {
            if (!(this_present_participantId && that_present_participantId)) {
                return false;
            }
            if (!this.participantId.equals(that.participantId)) {
                return false;
            }
        }

        boolean this_present_gx1 = true && this.isSetGx1();
        boolean that_present_gx1 = true && that.isSetGx1();
        if (this_present_gx1 || that_present_gx1) {
            if (!(this_present_gx1 && that_present_gx1)) {
                return false;
            }
            if (!this.gx1.equals(that.gx1)) {
                return false;
            }
        }

        boolean this_present_gx2 = true && this.isSetGx2();
        boolean that_present_gx2 = true && that.isSetGx2();
        if (this_present_gx2 || that_present_gx2) {
            if (!(this_present_gx2 && that_present_gx2)) {
                return false;
            }
            if (!this.gx2.equals(that.gx2)) {
                return false;
            }
        }

        boolean this_present_zkpX1 = true && this.isSetZkpX1();
        boolean that_present_zkpX1 = true && that.isSetZkpX1();
        if (this_present_zkpX1 || that_present_zkpX1) {
            if (!(this_present_zkpX1 && that_present_zkpX1)) {
                return false;
            }
            if (!this.zkpX1.equals(that.zkpX1)) {
                return false;
            }
        }

        boolean this_present_zkpX2 = true && this.isSetZkpX2();
        boolean that_present_zkpX2 = true && that.isSetZkpX2();
        if (this_present_zkpX2 || that_present_zkpX2) {
            if (!(this_present_zkpX2 && that_present_zkpX2)) {
                return false;
            }
            if (!this.zkpX2.equals(that.zkpX2)) {
                return false;
            }
        }

        return true;
    }

    // A presence flag is appended before each value, so an unset field and a set one hash
    // differently, which keeps the hash consistent with equals. A set list contributes its own
    // hashCode, which depends on its elements.
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_participantId = true && (isSetParticipantId());
        builder.append(present_participantId);
        if (present_participantId) 
            builder.append(participantId);

        boolean present_gx1 = true && (isSetGx1());
        builder.append(present_gx1);
        if (present_gx1) 
            builder.append(gx1);

        boolean present_gx2 = true && (isSetGx2());
        builder.append(present_gx2);
        if (present_gx2) 
            builder.append(gx2);

        boolean present_zkpX1 = true && (isSetZkpX1());
        builder.append(present_zkpX1);
        if (present_zkpX1) 
            builder.append(zkpX1);

        boolean present_zkpX2 = true && (isSetZkpX2());
        builder.append(present_zkpX2);
        if (present_zkpX2) 
            builder.append(zkpX2);

        return builder.toHashCode();
    }

    // Objects of a different class are ordered by class name. Otherwise fields are compared in id
    // order, and the first difference decides. Within a field, unset sorts before set because
    // Boolean false is less than true: if this participantId is null and the other's is "p", the
    // result is -1 before any value is looked at. A null argument throws NullPointerException at
    // other.getClass().
    public int compareTo(Object other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        JPAKERound1Data typedOther = (JPAKERound1Data)other;

        lastComparison = Boolean.valueOf(isSetParticipantId()).compareTo(typedOther.isSetParticipantId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetParticipantId()) {
            // Value comparison is reached only when both sides are set, since the preceding
            // presence check already returned on any mismatch.
            lastComparison = TBaseHelper.compareTo(this.participantId, typedOther.participantId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetGx1()).compareTo(typedOther.isSetGx1());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetGx1()) {
            lastComparison = TBaseHelper.compareTo(this.gx1, typedOther.gx1);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetGx2()).compareTo(typedOther.isSetGx2());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetGx2()) {
            lastComparison = TBaseHelper.compareTo(this.gx2, typedOther.gx2);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetZkpX1()).compareTo(typedOther.isSetZkpX1());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetZkpX1()) {
            // List ordering is delegated to TBaseHelper for the two list fields.
            lastComparison = TBaseHelper.compareTo(this.zkpX1, typedOther.zkpX1);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetZkpX2()).compareTo(typedOther.isSetZkpX2());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetZkpX2()) {
            lastComparison = TBaseHelper.compareTo(this.zkpX2, typedOther.zkpX2);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    // Reads fields in whatever order the protocol delivers them until a STOP field. The instance
    // is not cleared first, so any field missing from the input keeps its previous value when an
    // object is reused. A known id arriving with the wrong wire type is skipped rather than read,
    // so the stream stays aligned for the fields that follow.
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) { 
                break;
            }
            switch (field.id)
            {
            case 1: 
                if (field.type == TType.STRING) {
                    this.participantId = iprot.readString();
                } else { 
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 2: 
                if (field.type == TType.STRING) {
                    this.gx1 = iprot.readString();
                } else { 
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 3: 
                if (field.type == TType.STRING) {
                    this.gx2 = iprot.readString();
                } else { 
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 4: 
                if (field.type == TType.LIST) {
                    {
                        TList list = iprot.readListBegin();
                        // The list is replaced rather than appended to and is pre-sized from the
                        // count in the list header. Each of the count elements is read as a
                        // string, so a list field of 3 entries makes exactly 3 readString calls.
                        this.zkpX1 = new ArrayList<String>(list.size);
                        for (int i = 0; i < list.size; ++i)
                        {
                            String elem;
                            elem = iprot.readString();
                            this.zkpX1.add(elem);
                        }
                        iprot.readListEnd();
                    }
                } else { 
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 5: 
                if (field.type == TType.LIST) {
                    {
                        TList list = iprot.readListBegin();
                        this.zkpX2 = new ArrayList<String>(list.size);
                        for (int i = 0; i < list.size; ++i)
                        {
                            String elem;
                            elem = iprot.readString();
                            this.zkpX2.add(elem);
                        }
                        iprot.readListEnd();
                    }
                } else { 
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            // Ids other than 1 to 5 are consumed with skip and ignored, so data carrying extra
            // fields can still be read.
            default:
                TProtocolUtil.skip(iprot, field.type);
                break;
            }
            // Every field, skipped or read, must be closed before the next readFieldBegin.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Runs after the whole struct is consumed. Its body is empty, so any subset of fields,
        // including none, is accepted.
        validate();
    }

    // Validates first, then writes only the non-null fields in id order, so an unset field is
    // simply missing from the output and a reader sees it as absent.
    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(new TStruct("JPAKERound1Data"));
        if (this.participantId != null)
        {
            oprot.writeFieldBegin(PARTICIPANT_ID_FIELD_DESC);
            oprot.writeString(this.participantId);
            oprot.writeFieldEnd();
        }
        if (this.gx1 != null)
        {
            oprot.writeFieldBegin(GX1_FIELD_DESC);
            oprot.writeString(this.gx1);
            oprot.writeFieldEnd();
        }
        if (this.gx2 != null)
        {
            oprot.writeFieldBegin(GX2_FIELD_DESC);
            oprot.writeString(this.gx2);
            oprot.writeFieldEnd();
        }
        if (this.zkpX1 != null)
        {
            oprot.writeFieldBegin(ZKP_X1_FIELD_DESC);
            {
                // The list header carries the element type STRING and the count from size(), and
                // read uses exactly that count to know how many strings follow.
                oprot.writeListBegin(new TList(TType.STRING, (this.zkpX1.size())));
                {
                    for (String elem : this.zkpX1)
                    {
                        oprot.writeString(elem);
                    }
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        if (this.zkpX2 != null)
        {
            oprot.writeFieldBegin(ZKP_X2_FIELD_DESC);
            {
                oprot.writeListBegin(new TList(TType.STRING, (this.zkpX2.size())));
                {
                    for (String elem : this.zkpX2)
                    {
                        oprot.writeString(elem);
                    }
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        // The STOP field is what ends the loop in read; without it a reader would go on trying to
        // read fields past this struct.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    // Prints every field, using "null" for unset ones and List.toString for the lists, for example
    // JPAKERound1Data(participantId:p, gx1:null, gx2:q, zkpX1:[a, b], zkpX2:null). Full field
    // values appear in the output.
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("JPAKERound1Data(");

        sb.append("participantId:");
        String this_participantId = this.participantId;
        if (this_participantId == null) {
            sb.append("null");
        } else {
            sb.append(this_participantId);
        }

        sb.append(", ");
        sb.append("gx1:");
        String this_gx1 = this.gx1;
        if (this_gx1 == null) {
            sb.append("null");
        } else {
            sb.append(this_gx1);
        }

        sb.append(", ");
        sb.append("gx2:");
        String this_gx2 = this.gx2;
        if (this_gx2 == null) {
            sb.append("null");
        } else {
            sb.append(this_gx2);
        }

        sb.append(", ");
        sb.append("zkpX1:");
        List<String> this_zkpX1 = this.zkpX1;
        if (this_zkpX1 == null) {
            sb.append("null");
        } else {
            sb.append(this_zkpX1);
        }

        sb.append(", ");
        sb.append("zkpX2:");
        List<String> this_zkpX2 = this.zkpX2;
        if (this_zkpX2 == null) {
            sb.append("null");
        } else {
            sb.append(this_zkpX2);
        }

        sb.append(")");
        return sb.toString();
    }

    // Called by both read and write, so any check added here will apply in both directions.
    public void validate() throws TException {

    }

}
