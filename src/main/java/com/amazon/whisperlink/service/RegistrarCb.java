/*
 * Defines a four-operation callback interface with its sending and receiving ends over Thrift
 * protocols, built the same way as Registrar. Client turns each call into an args struct and sends
 * it through CallStruct.call with the next sequence id. Because all four operations are void,
 * every reply is read into a bare CallStruct. Processor reads one message, matches its name,
 * decodes the args, invokes the supplied Iface and answers with a bare CallStruct. serviceAdded
 * and serviceRemoved share one three-field layout, and searchComplete and discoveryComplete share
 * a one-string layout.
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

public class RegistrarCb {

    /**
     * Every operation returns void, so a caller gets nothing back beyond a possible TException.
     */
    public static interface Iface {
        public void serviceAdded(Device device, Description description, String address) throws TException;

        public void serviceRemoved(Device device, Description description, String address) throws TException;

        public void searchComplete(String explorerId) throws TException;

        public void discoveryComplete(String explorerId) throws TException;
    }

    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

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
         * Pre-incremented per call, so the first request carries 1, then 2 and so on, counting
         * separately from any Registrar.Client.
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

        public void serviceAdded(Device device, Description description, String address) throws TException {
            serviceAdded_args args = new serviceAdded_args();
            args.device = device;
            args.description = description;
            args.address = address;
            // The bare CallStruct result holder matches the bare CallStruct that the Processor
            // replies with for every operation here.
            CallStruct.call(iprot_, oprot_, ++seqid_, "serviceAdded", args, new CallStruct());
        }

        public void serviceRemoved(Device device, Description description, String address) throws TException {
            serviceRemoved_args args = new serviceRemoved_args();
            args.device = device;
            args.description = description;
            args.address = address;
            CallStruct.call(iprot_, oprot_, ++seqid_, "serviceRemoved", args, new CallStruct());
        }

        public void searchComplete(String explorerId) throws TException {
            searchComplete_args args = new searchComplete_args();
            args.explorerId = explorerId;
            CallStruct.call(iprot_, oprot_, ++seqid_, "searchComplete", args, new CallStruct());
        }

        public void discoveryComplete(String explorerId) throws TException {
            discoveryComplete_args args = new discoveryComplete_args();
            args.explorerId = explorerId;
            CallStruct.call(iprot_, oprot_, ++seqid_, "discoveryComplete", args, new CallStruct());
        }
    }

    /**
     * Dispatches callback messages to the given handler in the same way Registrar.Processor does,
     * with four names instead of twelve.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // Read before the try, so a protocol failure at this point escapes without any reply.
            TMessage msg = iprot.readMessageBegin();
            try {
                CallStruct result;
                if (msg.name.equals("serviceAdded")) {
                    serviceAdded_args args = CallStruct.readArgs(iprot, new serviceAdded_args());
                    // Arguments are forwarded in field order 1, 2, 3 as device, description and
                    // address.
                    iface_.serviceAdded(args.device, args.description, args.address);
                    result = new CallStruct();
                } else if (msg.name.equals("serviceRemoved")) {
                    serviceRemoved_args args = CallStruct.readArgs(iprot, new serviceRemoved_args());
                    iface_.serviceRemoved(args.device, args.description, args.address);
                    result = new CallStruct();
                } else if (msg.name.equals("searchComplete")) {
                    searchComplete_args args = CallStruct.readArgs(iprot, new searchComplete_args());
                    iface_.searchComplete(args.explorerId);
                    result = new CallStruct();
                } else if (msg.name.equals("discoveryComplete")) {
                    discoveryComplete_args args = CallStruct.readArgs(iprot, new discoveryComplete_args());
                    iface_.discoveryComplete(args.explorerId);
                    result = new CallStruct();
                } else {
                    // Skipping the whole args struct and ending the message keeps the input
                    // aligned before the UNKNOWN_METHOD reply goes out.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                            "Invalid method name: '" + msg.name + "'"));
                    return true;
                }
                CallStruct.reply(oprot, msg, result);
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
                // false reports the failed read to the caller, whereas the unknown-method path
                // returns true.
                return false;
            }
        }
    }

    /**
     * Field 1 is a Device struct, field 2 a Description struct and field 3 the address string, and
     * serviceRemoved_args uses the identical layout.
     */
    public static final class serviceAdded_args extends CallStruct {
        public Device device;
        public Description description;
        public String address;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // Each branch needs both the id and the wire type to match, and a mismatch goes to
            // CallStruct.readField.
            if (field.id == 1 && field.type == TType.STRUCT) {
                device = read(iprot, new Device());
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                description = read(iprot, new Description());
            } else if (field.id == 3 && field.type == TType.STRING) {
                address = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        /**
         * Written in the same id order readField checks, with address going through writeString
         * because it is not a struct.
         */
        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "device", 1, device);
            writeStruct(oprot, "description", 2, description);
            writeString(oprot, "address", 3, address);
        }
    }

    public static final class serviceRemoved_args extends CallStruct {
        public Device device;
        public Description description;
        public String address;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                device = read(iprot, new Device());
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                description = read(iprot, new Description());
            } else if (field.id == 3 && field.type == TType.STRING) {
                address = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "device", 1, device);
            writeStruct(oprot, "description", 2, description);
            writeString(oprot, "address", 3, address);
        }
    }

    /**
     * Carries only explorerId as string field 1, the same layout as discoveryComplete_args.
     */
    public static final class searchComplete_args extends CallStruct {
        public String explorerId;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRING) {
                explorerId = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeString(oprot, "explorerId", 1, explorerId);
        }
    }

    public static final class discoveryComplete_args extends CallStruct {
        public String explorerId;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRING) {
                // A non-string field 1 is not read here and falls through to CallStruct.readField.
                explorerId = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeString(oprot, "explorerId", 1, explorerId);
        }
    }
}
