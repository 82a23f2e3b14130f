/*
 * Stand-in for libthrift's TBase: the plain struct interface (read, write) that this
 * project's hand-written thrift structs implement. It is compiled with the main sources so
 * that it comes before the generic TBase of libthrift 0.6.1 on the class path.
 */
package org.apache.thrift;

import java.io.Serializable;

import org.apache.thrift.protocol.TProtocol;

@SuppressWarnings("rawtypes")
public interface TBase extends Comparable, Serializable {

    void read(TProtocol iprot) throws TException;

    void write(TProtocol oprot) throws TException;
}
