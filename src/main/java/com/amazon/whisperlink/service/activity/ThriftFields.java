/*
 * Encodes and decodes positional Thrift structs generically, so activity structs and call
 * arguments and results need no per-field code. readValues and writeValues serve struct classes
 * such as WPActivity. call writes a request whose arguments start at field 1 and reads a reply
 * whose result is field 0. Processor.process reads a request, lets invoke decode the arguments
 * through args and call the service, then replies with the result or an application error.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.CallStruct;

import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * The fields of an activity struct, or the arguments or result of a call of the activity
 * services: field firstId + i holds value i, a String, Long (i64), TEnum (i32), List of structs or
 * struct; a null value is left out. To read, kinds name the class of each value (of the elements
 * for a list).
 */
final class ThriftFields extends CallStruct {
    /**
     * Field id of position 0: 1 for struct members and call arguments, 0 for call results.
     */
    private final int firstId;
    /**
     * Class expected at each position when reading, or the element class for a list; it is null
     * for an instance that is only written.
     */
    private final Class<?>[] kinds;
    private final Object[] values;

    private ThriftFields(int firstId, Class<?>[] kinds, Object[] values) {
        this.firstId = firstId;
        this.kinds = kinds;
        this.values = values;
    }

    static Object[] readValues(TProtocol iprot, int firstId, Class<?>... kinds) throws TException {
        // values starts as all null, so any field absent from the input stays null in the returned
        // array.
        ThriftFields fields = new ThriftFields(firstId, kinds, new Object[kinds.length]);
        fields.read(iprot);
        return fields.values;
    }

    static void writeValues(TProtocol oprot, int firstId, Object... values) throws TException {
        new ThriftFields(firstId, null, values).write(oprot);
    }

    protected void readField(TProtocol iprot, TField field) throws TException {
        // Maps the field id to a position; for example, firstId 1 and field id 3 give position 2.
        // Ids outside the kinds range are skipped, so a peer may send extra fields.
        int i = field.id - firstId;
        if (i < 0 || i >= kinds.length) {
            TProtocolUtil.skip(iprot, field.type);
        } else if (field.type == TType.STRING) {
            values[i] = iprot.readString();
        } else if (field.type == TType.I64) {
            values[i] = iprot.readI64();
        } else if (field.type == TType.I32) {
            try {
                // Turns the number into a constant by calling the static findByValue(int) of the
                // expected class; a class without that method ends in a TProtocolException.
                values[i] = kinds[i].getMethod("findByValue", int.class).invoke(null, iprot.readI32());
            } catch (ReflectiveOperationException e) {
                throw new TProtocolException("Not an enum: " + kinds[i]);
            }
        } else if (field.type == TType.LIST) {
            values[i] = readList(iprot, kinds[i]);
        } else if (field.type == TType.STRUCT) {
            try {
                // Needs an accessible no-argument constructor in the expected class; the new
                // instance is then passed to the inherited read.
                values[i] = read(iprot, (TBase) kinds[i].getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new TProtocolException("Not a struct: " + kinds[i]);
            }
        } else {
            TProtocolUtil.skip(iprot, field.type);
        }
    }

    protected void writeFields(TProtocol oprot) throws TException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            short id = (short) (firstId + i);
            if (value instanceof String) {
                writeString(oprot, "", id, (String) value);
            } else if (value instanceof Long) {
                oprot.writeFieldBegin(new TField("", TType.I64, id));
                oprot.writeI64((Long) value);
                oprot.writeFieldEnd();
            } else if (value instanceof TEnum) {
                oprot.writeFieldBegin(new TField("", TType.I32, id));
                oprot.writeI32(((TEnum) value).getValue());
                oprot.writeFieldEnd();
            } else if (value instanceof List) {
                writeList(oprot, "", id, TType.STRUCT, (List<?>) value);
            } else {
                writeStruct(oprot, "", id, (TBase) value);
            }
        }
    }

    /**
     * Client side: sends the call with its arguments, returns its result (null for void).
     */
    static Object call(TProtocol iprot, TProtocol oprot, int seqid, String name, Class<?> resultKind,
            Object... args) throws TException {
        // The result holder has a single position, field 0, with resultKind as its expected class;
        // the arguments use firstId 1 and have no kinds because they are only written.
        ThriftFields result = new ThriftFields(0, new Class<?>[] { resultKind }, new Object[1]);
        call(iprot, oprot, seqid, name, new ThriftFields(1, null, args), result);
        return resultKind == null ? null : success(result.values[0], name);
    }

    /**
     * Processor side: a Processor reads the arguments of a call, calls its Iface and returns the
     * result.
     */
    abstract static class Processor implements TProcessor {
        static final Object UNKNOWN_METHOD = new Object();

        /** @return the result, null for void, UNKNOWN_METHOD for a call it does not serve. */
        abstract Object invoke(String name, TProtocol iprot) throws TException;

        /**
         * Reads the request's argument struct with firstId 1, so element k of the array is
         * argument field k + 1.
         */
        static Object[] args(TProtocol iprot, Class<?>... kinds) throws TException {
            return readArgs(iprot, new ThriftFields(1, kinds, new Object[kinds.length])).values;
        }

        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            TMessage msg = iprot.readMessageBegin();
            try {
                Object result = invoke(msg.name, iprot);
                if (result == UNKNOWN_METHOD) {
                    // The arguments of an unknown method were never read, so the whole struct is
                    // skipped before the message end; this leaves the input at the next message.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                            "Invalid method name: '" + msg.name + "'"));
                } else {
                    reply(oprot, msg, new ThriftFields(0, null, new Object[] { result }));
                }
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
                return false;
            }
        }
    }
}
