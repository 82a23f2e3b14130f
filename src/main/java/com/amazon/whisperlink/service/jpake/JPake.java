/*
 * Thrift RPC plumbing for a three-round JPake exchange, in which each round sends one payload
 * struct and receives a payload struct of the same round in return. Client turns each Iface call
 * into an args struct, sends it through CallStruct.call under a fresh sequence id and reads back
 * the matching result struct. Processor is the receiving side: it reads the message name, decodes
 * the args, calls the local Iface and writes the result. A JPakeException thrown by the handler
 * travels back in the result's field 1, and the Client rethrows it.
 */
package com.amazon.whisperlink.service.jpake;

import com.amazon.whisperlink.service.CallStruct;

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

public class JPake {

    /**
     * Contract shared by Client and the handler given to Processor: each round takes a payload of
     * one round type and returns a payload of the same type, or throws JPakeException.
     */
    public static interface Iface {
        public JPAKERound1Data sendRound1Payload(JPAKERound1Data round1Data) throws TException, JPakeException;

        public JPAKERound2Data sendRound2Payload(JPAKERound2Data round2Data) throws TException, JPakeException;

        public JPAKERound3Data sendRound3Payload(JPAKERound3Data round3Data) throws TException, JPakeException;
    }

    /**
     * Client stub that keeps the two protocols and a sequence counter across calls, so one
     * instance serves consecutive calls on the same pair of protocols.
     */
    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            /**
             * The single-protocol form uses the same protocol for both reading and writing.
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
         * Incremented before each call, so the first call goes out with id 1 and each later call
         * with the next integer; it is never reset, and after Integer.MAX_VALUE calls the
         * increment wraps to Integer.MIN_VALUE.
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

        /**
         * Wraps round1Data as field 1 of the args and performs the exchange through
         * CallStruct.call. It rethrows any JPakeException the server returned before handing the
         * success field to CallStruct.success.
         */
        public JPAKERound1Data sendRound1Payload(JPAKERound1Data round1Data) throws TException, JPakeException {
            sendRound1Payload_args args = new sendRound1Payload_args();
            args.round1Data = round1Data;
            sendRound1Payload_result result = new sendRound1Payload_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "sendRound1Payload", args, result);
            // The exception field is checked first, so a reply that carries an exception never
            // reaches the success path.
            if (result.ex != null) {
                throw result.ex;
            }
            return CallStruct.success(result.success, "sendRound1Payload");
        }

        /**
         * Same flow as round 1, with the round-2 structs; the method name string must match the
         * one Processor dispatches on.
         */
        public JPAKERound2Data sendRound2Payload(JPAKERound2Data round2Data) throws TException, JPakeException {
            sendRound2Payload_args args = new sendRound2Payload_args();
            args.round2Data = round2Data;
            sendRound2Payload_result result = new sendRound2Payload_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "sendRound2Payload", args, result);
            if (result.ex != null) {
                throw result.ex;
            }
            return CallStruct.success(result.success, "sendRound2Payload");
        }

        /**
         * Same flow for round 3, again keyed by the exact method name string.
         */
        public JPAKERound3Data sendRound3Payload(JPAKERound3Data round3Data) throws TException, JPakeException {
            sendRound3Payload_args args = new sendRound3Payload_args();
            args.round3Data = round3Data;
            sendRound3Payload_result result = new sendRound3Payload_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "sendRound3Payload", args, result);
            if (result.ex != null) {
                throw result.ex;
            }
            return CallStruct.success(result.success, "sendRound3Payload");
        }
    }

    /**
     * Receiving side: each process call reads one incoming message from iprot and answers it on
     * oprot.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        /**
         * Dispatches on the message name. result is held as the common CallStruct type so all
         * three branches share the single reply at the end.
         */
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            TMessage msg = iprot.readMessageBegin();
            try {
                CallStruct result;
                if (msg.name.equals("sendRound1Payload")) {
                    sendRound1Payload_args args = CallStruct.readArgs(iprot, new sendRound1Payload_args());
                    sendRound1Payload_result typed = new sendRound1Payload_result();
                    // Only JPakeException is caught here and stored in the ex field, so it reaches
                    // the client as data. Other exceptions from the handler go to the outer catch
                    // or out of process, without this reply.
                    try {
                        typed.success = iface_.sendRound1Payload(args.round1Data);
                    } catch (JPakeException ex) {
                        typed.ex = ex;
                    }
                    result = typed;
                } else if (msg.name.equals("sendRound2Payload")) {
                    sendRound2Payload_args args = CallStruct.readArgs(iprot, new sendRound2Payload_args());
                    sendRound2Payload_result typed = new sendRound2Payload_result();
                    try {
                        typed.success = iface_.sendRound2Payload(args.round2Data);
                    } catch (JPakeException ex) {
                        typed.ex = ex;
                    }
                    result = typed;
                } else if (msg.name.equals("sendRound3Payload")) {
                    sendRound3Payload_args args = CallStruct.readArgs(iprot, new sendRound3Payload_args());
                    sendRound3Payload_result typed = new sendRound3Payload_result();
                    try {
                        typed.success = iface_.sendRound3Payload(args.round3Data);
                    } catch (JPakeException ex) {
                        typed.ex = ex;
                    }
                    result = typed;
                } else {
                    // The unknown call's arguments are skipped as one struct and the message is
                    // closed, so the input stays aligned for the next message before the
                    // UNKNOWN_METHOD error is sent.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                            "Invalid method name: '" + msg.name + "'"));
                    // true: the input for this message was fully consumed, even though the call
                    // itself was rejected.
                    return true;
                }
                CallStruct.reply(oprot, msg, result);
                return true;
            } catch (TProtocolException e) {
                iprot.readMessageEnd();
                CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
                return false;
            }
        }
    }

    /**
     * Wire args for round 1: the payload travels as field 1, typed STRUCT.
     */
    public static final class sendRound1Payload_args extends CallStruct {
        public JPAKERound1Data round1Data;

        /**
         * Only field 1 with type STRUCT fills round1Data. A field with another id, or id 1 with a
         * different type, goes to the CallStruct base handler.
         */
        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                round1Data = read(iprot, new JPAKERound1Data());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "round1Data", 1, round1Data);
        }
    }

    /**
     * Result struct for round 1: field 0 carries the normal return value and field 1 the declared
     * JPakeException; the Client checks ex before success.
     */
    public static final class sendRound1Payload_result extends CallStruct {
        public JPAKERound1Data success;
        public JPakeException ex;

        /**
         * Both fields must be typed STRUCT to be accepted here; anything else is left to the base
         * class.
         */
        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.STRUCT) {
                success = read(iprot, new JPAKERound1Data());
            } else if (field.id == 1 && field.type == TType.STRUCT) {
                ex = read(iprot, new JPakeException());
            } else {
                super.readField(iprot, field);
            }
        }

        /**
         * Both fields are handed to writeStruct in id order, success before ex.
         */
        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "success", 0, success);
            writeStruct(oprot, "ex", 1, ex);
        }
    }

    /**
     * Round-2 args, with the same layout as round 1: the payload sits in field 1.
     */
    public static final class sendRound2Payload_args extends CallStruct {
        public JPAKERound2Data round2Data;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                round2Data = read(iprot, new JPAKERound2Data());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "round2Data", 1, round2Data);
        }
    }

    /**
     * Round-2 result, with the same id layout: 0 for success, 1 for the exception.
     */
    public static final class sendRound2Payload_result extends CallStruct {
        public JPAKERound2Data success;
        public JPakeException ex;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.STRUCT) {
                success = read(iprot, new JPAKERound2Data());
            } else if (field.id == 1 && field.type == TType.STRUCT) {
                ex = read(iprot, new JPakeException());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "success", 0, success);
            writeStruct(oprot, "ex", 1, ex);
        }
    }

    /**
     * Round-3 args: the payload sits in field 1, typed STRUCT.
     */
    public static final class sendRound3Payload_args extends CallStruct {
        public JPAKERound3Data round3Data;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                round3Data = read(iprot, new JPAKERound3Data());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "round3Data", 1, round3Data);
        }
    }

    /**
     * Round-3 result: field 0 holds success and field 1 holds the exception.
     */
    public static final class sendRound3Payload_result extends CallStruct {
        public JPAKERound3Data success;
        public JPakeException ex;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.STRUCT) {
                success = read(iprot, new JPAKERound3Data());
            } else if (field.id == 1 && field.type == TType.STRUCT) {
                ex = read(iprot, new JPakeException());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "success", 0, success);
            writeStruct(oprot, "ex", 1, ex);
        }
    }
}
