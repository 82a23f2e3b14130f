/*
 * Defines one remote call, exchangeDeviceServices, which sends a DeviceServices together with an
 * explorer id and gets a DeviceServices back. Client wraps both values in an args struct, numbers
 * the call with the next sequence id and hands it to CallStruct.call along with an empty result.
 * Processor serves the call: it reads the message, checks the name, calls the Iface and writes
 * either the result or an application exception under the same message. The args and result
 * structs declare only their own fields and leave the rest of the reading and writing to
 * CallStruct.
 */
package com.amazon.whisperlink.service;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public class DeviceManager {

    /**
     * Both Client and a local implementation provide this, so a caller can hold either one through
     * this type.
     */
    public static interface Iface {
        public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId)
                throws TException;
    }

    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            /**
             * Uses a single protocol for both directions, for a transport that carries requests
             * and replies together.
             */
            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Incremented before each call, so the first call carries 1, the second 2, and so on.
         */
        protected int seqid_;

        public Client(TProtocol iprot, TProtocol oprot) {
            iprot_ = iprot;
            oprot_ = oprot;
        }

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId)
                throws TException {
            exchangeDeviceServices_args args = new exchangeDeviceServices_args();
            args.deviceServices = deviceServices;
            args.explorerId = explorerId;
            exchangeDeviceServices_result result = new exchangeDeviceServices_result();
            // result.success stays null unless the reply's field 0 is read into it;
            // CallStruct.success receives that value together with the method name.
            CallStruct.call(iprot_, oprot_, ++seqid_, "exchangeDeviceServices", args, result);
            return CallStruct.success(result.success, "exchangeDeviceServices");
        }
    }

    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            TMessage msg = iprot.readMessageBegin();
            try {
                // For any other name, the whole argument struct is skipped and the message ended,
                // so the input is positioned at the next message before the UNKNOWN_METHOD reply
                // is written.
                if (!msg.name.equals("exchangeDeviceServices")) {
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                            "Invalid method name: '" + msg.name + "'"));
                    return true;
                }
                exchangeDeviceServices_args args = CallStruct.readArgs(iprot, new exchangeDeviceServices_args());
                exchangeDeviceServices_result result = new exchangeDeviceServices_result();
                // Exceptions from the Iface other than TProtocolException are not caught here and
                // pass out of process.
                result.success = iface_.exchangeDeviceServices(args.deviceServices, args.explorerId);
                CallStruct.reply(oprot, msg, result);
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
                return false;
            }
        }
    }

    public static final class exchangeDeviceServices_args extends CallStruct {
        public DeviceServices deviceServices;
        public String explorerId;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // Both the id and the type must match; anything else goes to CallStruct.readField.
            if (field.id == 1 && field.type == TType.STRUCT) {
                deviceServices = read(iprot, new DeviceServices());
            } else if (field.id == 2 && field.type == TType.STRING) {
                explorerId = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "deviceServices", 1, deviceServices);
            writeString(oprot, "explorerId", 2, explorerId);
        }
    }

    public static final class exchangeDeviceServices_result extends CallStruct {
        public DeviceServices success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // A return value is numbered field 0, which keeps it apart from the argument ids 1 and
            // 2.
            if (field.id == 0 && field.type == TType.STRUCT) {
                success = read(iprot, new DeviceServices());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "success", 0, success);
        }
    }
}
