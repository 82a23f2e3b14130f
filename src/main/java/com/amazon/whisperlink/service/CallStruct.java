/*
 * Supplies the base class for the argument and result structs of the RPC services, plus the static
 * helpers that move those structs through a call. Subclasses override readField and writeFields
 * for their own field ids, and read and write frame those fields with the struct begin, end and
 * stop markers. On the client side, call writes the request and reads the reply, and success
 * rejects a missing value. On the processor side, readArgs decodes a request, and the two reply
 * methods answer it with either a result or an error.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The arguments or the result of one call of a hand-written thrift service (the _args and _result
 * classes): reads and writes its fields by id and skips unknown ones. Also sends a call and its
 * reply for the services' Client and Processor classes.
 */
public class CallStruct implements Serializable {

    /**
     * The default for any id a subclass does not handle: it skips the value by its wire type so
     * the next field can be read.
     */
    protected void readField(TProtocol iprot, TField field) throws TException {
        TProtocolUtil.skip(iprot, field.type);
    }

    protected void writeFields(TProtocol oprot) throws TException {
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        for (TField field = iprot.readFieldBegin(); field.type != TType.STOP; field = iprot.readFieldBegin()) {
            readField(iprot, field);
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        // The struct name is the simple name of the runtime class, for example "checkToken_args".
        oprot.writeStructBegin(new TStruct(getClass().getSimpleName()));
        writeFields(oprot);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Client side: sends the call with its arguments and reads the reply into result.
     */
    public static void call(TProtocol iprot, TProtocol oprot, int seqid, String name, CallStruct args,
                            CallStruct result) throws TException {
        oprot.writeMessageBegin(new TMessage(name, TMessageType.CALL, seqid));
        args.write(oprot);
        oprot.writeMessageEnd();
        // Flushed before reading, because otherwise the request could stay buffered while the
        // client waits for the reply.
        oprot.getTransport().flush();

        TMessage msg = iprot.readMessageBegin();
        // An EXCEPTION reply carries a TApplicationException from the processor; the message end
        // is consumed before the exception is thrown here.
        if (msg.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(iprot);
            iprot.readMessageEnd();
            throw x;
        }
        // Checked after the exception case, so a remote error is thrown even when its sequence id
        // differs.
        if (msg.seqid != seqid) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, name + " failed: out of sequence response");
        }
        // The result is read only after both checks pass, so a subclass's readField sees only a
        // matching REPLY.
        result.read(iprot);
        iprot.readMessageEnd();
    }

    /**
     * Client side: the value a call returned, or a MISSING_RESULT error when it returned none.
     */
    public static <T> T success(T value, String name) throws TApplicationException {
        if (value == null) {
            throw new TApplicationException(TApplicationException.MISSING_RESULT, name + " failed: unknown result");
        }
        return value;
    }

    /**
     * Processor side: reads the arguments of a call.
     */
    public static <T extends CallStruct> T readArgs(TProtocol iprot, T args) throws TException {
        args.read(iprot);
        // Also consumes the message end, so the processor can write its reply on a fully read
        // request.
        iprot.readMessageEnd();
        return args;
    }

    /**
     * Processor side: writes the result of the call msg.
     */
    public static void reply(TProtocol oprot, TMessage msg, CallStruct result) throws TException {
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        // Flushed so the reply is sent before the processor returns.
        oprot.getTransport().flush();
    }

    /**
     * Processor side: answers the call msg with an error.
     */
    public static void reply(TProtocol oprot, TMessage msg, TApplicationException x) throws TException {
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
    }

    protected static <T extends TBase> T read(TProtocol iprot, T value) throws TException {
        value.read(iprot);
        return value;
    }

    protected static <T> List<T> readList(TProtocol iprot, Class<T> type) throws TException {
        TList list = iprot.readListBegin();
        List<T> values = new ArrayList<T>(list.size);
        for (int i = 0; i < list.size; i++) {
            // Each element is either a string or a TBase struct. A struct type is built through
            // its no-argument constructor, and a reflection failure surfaces as a TException.
            if (type == String.class) {
                values.add(type.cast(iprot.readString()));
            } else {
                try {
                    values.add(type.cast(read(iprot, (TBase) type.getDeclaredConstructor().newInstance())));
                } catch (ReflectiveOperationException e) {
                    throw new TException(e);
                }
            }
        }
        iprot.readListEnd();
        return values;
    }

    protected static void writeString(TProtocol oprot, String name, int id, String value) throws TException {
        // writeString and writeStruct leave a null value out entirely, so the reader keeps its
        // default for that id.
        if (value != null) {
            oprot.writeFieldBegin(new TField(name, TType.STRING, (short) id));
            oprot.writeString(value);
            oprot.writeFieldEnd();
        }
    }

    protected static void writeStruct(TProtocol oprot, String name, int id, TBase value) throws TException {
        if (value != null) {
            oprot.writeFieldBegin(new TField(name, TType.STRUCT, (short) id));
            value.write(oprot);
            oprot.writeFieldEnd();
        }
    }

    protected static void writeList(TProtocol oprot, String name, int id, byte type, List<?> values)
            throws TException {
        if (values != null) {
            oprot.writeFieldBegin(new TField(name, TType.LIST, (short) id));
            oprot.writeListBegin(new TList(type, values.size()));
            for (Object value : values) {
                // The type byte decides how each element is written: TType.STRING writes strings,
                // and any other value writes every element as a TBase.
                if (type == TType.STRING) {
                    oprot.writeString((String) value);
                } else {
                    ((TBase) value).write(oprot);
                }
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
    }

    /**
     * The result of a call that answers a bool.
     */
    public static final class BoolResult extends CallStruct {
        public boolean success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.BOOL) {
                this.success = iprot.readBool();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            // Always written, so both false and true reach the client.
            oprot.writeFieldBegin(new TField("success", TType.BOOL, (short) 0));
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
        }
    }
}
