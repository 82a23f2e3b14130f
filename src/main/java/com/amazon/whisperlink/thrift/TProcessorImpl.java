/*
 * Maps thrift calls onto a Java interface by reflection: the constructor indexes the interface's
 * methods by name. process reads one message, decodes its argument struct by field id into the
 * method's parameter types, invokes the method on the implementation and writes a reply. Unknown
 * methods and exceptions from the implementation are answered as thrift application exceptions,
 * and process returns true in these cases too, so the connection keeps serving. typeOf, read and
 * write share one mapping from Java types to thrift wire types, and ServiceEndpoint values go
 * through the given serializer.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.impl.ServiceEndpointImplSerializer;
import com.amazon.whisperplay.ServiceEndpoint;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Serves the methods of a Java interface on its implementation. A call is a thrift message named
 * after the method, its arguments the fields 1..n of a struct; the reply holds the result in field
 * 0. Parameters and results may be primitives, String, byte[], thrift structs and ServiceEndpoint.
 */
public class TProcessorImpl<T> implements TProcessor {
    private static final TStruct RESULT_DESC = new TStruct("result");

    /**
     * Keyed by name alone, so an interface with overloaded methods keeps only one Method per name.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final T impl;
    private final ServiceEndpointImplSerializer serializer;

    public TProcessorImpl(Class<T> iface, T impl, ServiceEndpointImplSerializer serializer) {
        for (Method method : iface.getMethods()) {
            methods.put(method.getName(), method);
        }
        this.impl = impl;
        this.serializer = serializer;
    }

    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        TMessage msg = iprot.readMessageBegin();
        Method method = methods.get(msg.name);
        if (method == null) {
            // The argument struct is still read and dropped, so the next message starts at the
            // right place.
            TProtocolUtil.skip(iprot, TType.STRUCT);
            iprot.readMessageEnd();
            writeException(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "Invalid method name: '" + msg.name + "'"));
            // Returning true keeps the connection open for further calls.
            return true;
        }

        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // Field id n fills parameter n-1 only if the wire type matches the parameter type. For
            // m(int, String), field 1 as I32 and field 2 as STRING are read, while a third field,
            // or field 1 sent as STRING, is skipped and that parameter stays unset.
            if (field.id >= 1 && field.id <= types.length && field.type == typeOf(types[field.id - 1])) {
                args[field.id - 1] = read(iprot, types[field.id - 1]);
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        iprot.readMessageEnd();
        for (int i = 0; i < types.length; i++) {
            // The default comes from a fresh one-element array of the primitive type, so m(int,
            // boolean) with no fields is invoked as m(0, false) rather than with nulls, which
            // reflection cannot pass to primitive parameters.
            if (args[i] == null && types[i].isPrimitive()) {
                // an unset primitive gets its default value
                args[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
        }

        Object result;
        try {
            result = method.invoke(impl, args);
        } catch (InvocationTargetException e) {
            writeException(oprot, msg, new TApplicationException(TApplicationException.INTERNAL_ERROR,
                    String.valueOf(e.getCause())));
            return true;
        } catch (IllegalAccessException e) {
            writeException(oprot, msg, new TApplicationException(TApplicationException.INTERNAL_ERROR,
                    e.toString()));
            return true;
        }

        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
        oprot.writeStructBegin(RESULT_DESC);
        // A null result, which includes every void method, writes no field 0, so the reply is an
        // empty struct.
        if (result != null) {
            // The field type comes from the declared return type; an int method returns an
            // Integer, which typeOf and write both treat as I32.
            oprot.writeFieldBegin(new TField("success", typeOf(method.getReturnType()), (short) 0));
            write(oprot, result);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
        oprot.writeMessageEnd();
        // Flushing sends the reply before the next message is awaited.
        oprot.getTransport().flush();
        return true;
    }

    private static void writeException(TProtocol oprot, TMessage msg, TApplicationException x)
            throws TException {
        // The reply keeps the call's name and seqid so the client can match it to its request.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
    }

    /**
     * Maps the primitive and boxed forms to the same wire type, and maps both String and byte[] to
     * STRING; every other class, ServiceEndpoint included, counts as STRUCT.
     */
    private static byte typeOf(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return TType.BOOL;
        } else if (type == byte.class || type == Byte.class) {
            return TType.BYTE;
        } else if (type == short.class || type == Short.class) {
            return TType.I16;
        } else if (type == int.class || type == Integer.class) {
            return TType.I32;
        } else if (type == long.class || type == Long.class) {
            return TType.I64;
        } else if (type == double.class || type == Double.class) {
            return TType.DOUBLE;
        } else if (type == String.class || type == byte[].class) {
            return TType.STRING;
        }
        return TType.STRUCT;
    }

    private Object read(TProtocol iprot, Class<?> type) throws TException {
        switch (typeOf(type)) {
            case TType.BOOL:
                return iprot.readBool();
            case TType.BYTE:
                return iprot.readByte();
            case TType.I16:
                return iprot.readI16();
            case TType.I32:
                return iprot.readI32();
            case TType.I64:
                return iprot.readI64();
            case TType.DOUBLE:
                return iprot.readDouble();
            case TType.STRING:
                if (type == String.class) {
                    return iprot.readString();
                }
                // A byte[] parameter is read as binary and copied out of the buffer's remaining
                // bytes.
                ByteBuffer buffer = iprot.readBinary();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            default:
                // ServiceEndpoint types go through the serializer. Other struct types need a
                // no-argument constructor and must be TBase, or else a TException naming the type
                // is thrown.
                if (ServiceEndpoint.class.isAssignableFrom(type)) {
                    return serializer.read(iprot);
                }
                try {
                    TBase struct = (TBase) type.getDeclaredConstructor().newInstance();
                    struct.read(iprot);
                    return struct;
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new TException("Cannot read a " + type.getName(), e);
                }
        }
    }

    private void write(TProtocol oprot, Object value) throws TException {
        // Runtime classes are checked in the same order as in typeOf, so the value written matches
        // the field type announced for it.
        if (value instanceof Boolean) {
            oprot.writeBool((Boolean) value);
        } else if (value instanceof Byte) {
            oprot.writeByte((Byte) value);
        } else if (value instanceof Short) {
            oprot.writeI16((Short) value);
        } else if (value instanceof Integer) {
            oprot.writeI32((Integer) value);
        } else if (value instanceof Long) {
            oprot.writeI64((Long) value);
        } else if (value instanceof Double) {
            oprot.writeDouble((Double) value);
        } else if (value instanceof String) {
            oprot.writeString((String) value);
        } else if (value instanceof byte[]) {
            oprot.writeBinary(ByteBuffer.wrap((byte[]) value));
        } else if (value instanceof ServiceEndpoint) {
            serializer.write(oprot, (ServiceEndpoint) value);
        } else if (value instanceof TBase) {
            ((TBase) value).write(oprot);
        } else {
            throw new TException("Cannot write a " + value.getClass().getName());
        }
    }
}
