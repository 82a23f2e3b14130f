/*
 * Defines one remote interface together with its calling and receiving ends over Thrift protocols.
 * Client implements each operation by filling an args struct and sending it through
 * CallStruct.call under a new sequence id. For operations that return a value, Client then takes
 * the success field of the matching result struct. Processor is the receiving end: it reads one
 * message, picks the operation by its name string, decodes the args, calls a supplied Iface and
 * writes back a result struct. Both ends must use the same names and field ids for a call to
 * decode.
 */
package com.amazon.whisperlink.service;

import java.util.List;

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

public class Registrar {

    /**
     * Contract met locally by the handler given to Processor and reached remotely through Client,
     * with twelve operations that may each throw TException.
     */
    public static interface Iface {
        public void registerService(Description description, List<String> ipAddresses) throws TException;

        public void deregisterService(Description description) throws TException;

        public DeviceCallback registerCallback(Description callbackService) throws TException;

        public void deregisterCallback(DeviceCallback callback) throws TException;

        public List<Description> getServicesByDevice(Device device) throws TException;

        public List<Device> getKnownDevices(DescriptionFilter filter) throws TException;

        public void addRegistrarListener(DeviceCallback callback) throws TException;

        public void removeRegistrarListener(DeviceCallback callback) throws TException;

        public List<DeviceServices> getAllServices() throws TException;

        public List<DeviceServices> getAllTrackedServices() throws TException;

        public List<Description> getLocalRegisteredServices() throws TException;

        public String getAppId(String sid) throws TException;
    }

    /**
     * Each instance keeps one input protocol, one output protocol and a running sequence id, and
     * every call on that Client shares this state.
     */
    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            public Client getClient(TProtocol prot) {
                // The same protocol object is used both to write requests and to read replies.
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                // Lets replies be read from a different protocol object than the one requests are
                // written to.
                return new Client(iprot, oprot);
            }
        }

        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Pre-incremented before each call, so the first request carries 1 and the second 2, and
         * no call resets it. After Integer.MAX_VALUE it wraps to negative values.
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

        public void registerService(Description description, List<String> ipAddresses) throws TException {
            // Request flow for every operation: build its args struct, set each parameter field,
            // then pass the args and a result holder to CallStruct.call.
            registerService_args args = new registerService_args();
            args.description = description;
            args.ipAddresses = ipAddresses;
            // Void operations pass a bare CallStruct as the result holder, matching the bare
            // CallStruct the Processor branch replies with.
            CallStruct.call(iprot_, oprot_, ++seqid_, "registerService", args, new CallStruct());
        }

        public void deregisterService(Description description) throws TException {
            deregisterService_args args = new deregisterService_args();
            args.description = description;
            CallStruct.call(iprot_, oprot_, ++seqid_, "deregisterService", args, new CallStruct());
        }

        public DeviceCallback registerCallback(Description callbackService) throws TException {
            registerCallback_args args = new registerCallback_args();
            args.callbackService = callbackService;
            // This result struct is handed to CallStruct.call, and its success field, which
            // readField takes from field id 0, is read afterwards.
            registerCallback_result result = new registerCallback_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "registerCallback", args, result);
            // CallStruct.success receives the decoded value and the operation name, and whatever
            // it returns goes straight to the caller.
            return CallStruct.success(result.success, "registerCallback");
        }

        public void deregisterCallback(DeviceCallback callback) throws TException {
            deregisterCallback_args args = new deregisterCallback_args();
            args.callback = callback;
            CallStruct.call(iprot_, oprot_, ++seqid_, "deregisterCallback", args, new CallStruct());
        }

        public List<Description> getServicesByDevice(Device device) throws TException {
            getServicesByDevice_args args = new getServicesByDevice_args();
            args.device = device;
            getServicesByDevice_result result = new getServicesByDevice_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "getServicesByDevice", args, result);
            return CallStruct.success(result.success, "getServicesByDevice");
        }

        public List<Device> getKnownDevices(DescriptionFilter filter) throws TException {
            getKnownDevices_args args = new getKnownDevices_args();
            args.filter = filter;
            getKnownDevices_result result = new getKnownDevices_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "getKnownDevices", args, result);
            return CallStruct.success(result.success, "getKnownDevices");
        }

        public void addRegistrarListener(DeviceCallback callback) throws TException {
            addRegistrarListener_args args = new addRegistrarListener_args();
            args.callback = callback;
            CallStruct.call(iprot_, oprot_, ++seqid_, "addRegistrarListener", args, new CallStruct());
        }

        public void removeRegistrarListener(DeviceCallback callback) throws TException {
            removeRegistrarListener_args args = new removeRegistrarListener_args();
            args.callback = callback;
            CallStruct.call(iprot_, oprot_, ++seqid_, "removeRegistrarListener", args, new CallStruct());
        }

        public List<DeviceServices> getAllServices() throws TException {
            getAllServices_result result = new getAllServices_result();
            // getAllServices has no parameters, so a bare CallStruct is sent as the args struct,
            // and Processor reads it back the same way.
            CallStruct.call(iprot_, oprot_, ++seqid_, "getAllServices", new CallStruct(), result);
            return CallStruct.success(result.success, "getAllServices");
        }

        public List<DeviceServices> getAllTrackedServices() throws TException {
            getAllTrackedServices_result result = new getAllTrackedServices_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "getAllTrackedServices", new CallStruct(), result);
            return CallStruct.success(result.success, "getAllTrackedServices");
        }

        public List<Description> getLocalRegisteredServices() throws TException {
            getLocalRegisteredServices_result result = new getLocalRegisteredServices_result();
            CallStruct.call(iprot_, oprot_, ++seqid_, "getLocalRegisteredServices", new CallStruct(), result);
            return CallStruct.success(result.success, "getLocalRegisteredServices");
        }

        public String getAppId(String sid) throws TException {
            getAppId_args args = new getAppId_args();
            args.sid = sid;
            getAppId_result result = new getAppId_result();
            // sid travels as string field 1 of the args, and the answer comes back as string field
            // 0 of getAppId_result.
            CallStruct.call(iprot_, oprot_, ++seqid_, "getAppId", args, result);
            return CallStruct.success(result.success, "getAppId");
        }
    }

    /**
     * Server-side dispatcher in which each process call reads one message from iprot and answers
     * it on oprot.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * Handler that receives the decoded arguments; its return values become the success fields
         * of the result structs.
         */
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // This read sits outside the try because the catch needs msg for its reply, so a
            // TProtocolException here propagates with no reply written.
            TMessage msg = iprot.readMessageBegin();
            try {
                CallStruct result;
                // Dispatch compares msg.name with the exact strings Client sends, so renaming an
                // operation means changing both sides.
                if (msg.name.equals("registerService")) {
                    // readArgs is given a fresh args struct and returns one of the same type, so
                    // its fields are passed on without a cast.
                    registerService_args args = CallStruct.readArgs(iprot, new registerService_args());
                    iface_.registerService(args.description, args.ipAddresses);
                    // A void operation answers with a bare CallStruct, matching the bare holder
                    // that Client passes in.
                    result = new CallStruct();
                } else if (msg.name.equals("deregisterService")) {
                    deregisterService_args args = CallStruct.readArgs(iprot, new deregisterService_args());
                    iface_.deregisterService(args.description);
                    result = new CallStruct();
                } else if (msg.name.equals("registerCallback")) {
                    registerCallback_args args = CallStruct.readArgs(iprot, new registerCallback_args());
                    registerCallback_result typed = new registerCallback_result();
                    // The handler's return value goes into field 0 of the result struct, and a
                    // null return leaves success null.
                    typed.success = iface_.registerCallback(args.callbackService);
                    result = typed;
                } else if (msg.name.equals("deregisterCallback")) {
                    deregisterCallback_args args = CallStruct.readArgs(iprot, new deregisterCallback_args());
                    iface_.deregisterCallback(args.callback);
                    result = new CallStruct();
                } else if (msg.name.equals("getServicesByDevice")) {
                    getServicesByDevice_args args = CallStruct.readArgs(iprot, new getServicesByDevice_args());
                    getServicesByDevice_result typed = new getServicesByDevice_result();
                    typed.success = iface_.getServicesByDevice(args.device);
                    result = typed;
                } else if (msg.name.equals("getKnownDevices")) {
                    getKnownDevices_args args = CallStruct.readArgs(iprot, new getKnownDevices_args());
                    getKnownDevices_result typed = new getKnownDevices_result();
                    typed.success = iface_.getKnownDevices(args.filter);
                    result = typed;
                } else if (msg.name.equals("addRegistrarListener")) {
                    addRegistrarListener_args args = CallStruct.readArgs(iprot, new addRegistrarListener_args());
                    iface_.addRegistrarListener(args.callback);
                    result = new CallStruct();
                } else if (msg.name.equals("removeRegistrarListener")) {
                    removeRegistrarListener_args args = CallStruct.readArgs(iprot, new removeRegistrarListener_args());
                    iface_.removeRegistrarListener(args.callback);
                    result = new CallStruct();
                } else if (msg.name.equals("getAllServices")) {
                    // Operations without arguments still consume the request struct by reading it
                    // into a bare CallStruct, whose value is then discarded.
                    CallStruct.readArgs(iprot, new CallStruct());
                    getAllServices_result typed = new getAllServices_result();
                    typed.success = iface_.getAllServices();
                    result = typed;
                } else if (msg.name.equals("getAllTrackedServices")) {
                    CallStruct.readArgs(iprot, new CallStruct());
                    getAllTrackedServices_result typed = new getAllTrackedServices_result();
                    typed.success = iface_.getAllTrackedServices();
                    result = typed;
                } else if (msg.name.equals("getLocalRegisteredServices")) {
                    CallStruct.readArgs(iprot, new CallStruct());
                    getLocalRegisteredServices_result typed = new getLocalRegisteredServices_result();
                    typed.success = iface_.getLocalRegisteredServices();
                    result = typed;
                } else if (msg.name.equals("getAppId")) {
                    getAppId_args args = CallStruct.readArgs(iprot, new getAppId_args());
                    getAppId_result typed = new getAppId_result();
                    // getAppId is the only operation whose handler result is a plain String rather
                    // than a struct or a list.
                    typed.success = iface_.getAppId(args.sid);
                    result = typed;
                } else {
                    // For an unknown name the whole args struct is skipped and the message is
                    // ended, which keeps the input aligned before the error reply goes out.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // The message embeds the received name, for example "Invalid method name:
                    // 'foo'" for a message named foo.
                    CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                            "Invalid method name: '" + msg.name + "'"));
                    // An unknown method still counts as handled, so true is returned, unlike the
                    // protocol-error path.
                    return true;
                }
                // Reached only after a handler returned normally, and reply gets the original msg
                // along with the result struct.
                CallStruct.reply(oprot, msg, result);
                return true;
            } catch (TProtocolException e) {
                // The message is ended before the error reply is written, as on the unknown-method
                // path.
                iprot.readMessageEnd();
                CallStruct.reply(oprot, msg, new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage()));
                // false reports the protocol error to the caller of process, after PROTOCOL_ERROR
                // has been sent with the exception message.
                return false;
            }
        }
    }

    /**
     * Payload for registerService: field 1 is the Description struct and field 2 is the list of
     * address strings.
     */
    public static final class registerService_args extends CallStruct {
        public Description description;
        public List<String> ipAddresses;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // A field is taken only when both its id and its wire type match. Anything else,
            // including a known id with another type, goes to CallStruct.readField.
            if (field.id == 1 && field.type == TType.STRUCT) {
                description = read(iprot, new Description());
            } else if (field.id == 2 && field.type == TType.LIST) {
                // readList is told the element class String, which matches the TType.STRING
                // element type declared in writeFields.
                ipAddresses = readList(iprot, String.class);
            } else {
                super.readField(iprot, field);
            }
        }

        /**
         * Fields are written in id order under the same ids readField expects, and writeStruct and
         * writeList receive each value even when it is null.
         */
        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "description", 1, description);
            writeList(oprot, "ipAddresses", 2, TType.STRING, ipAddresses);
        }
    }

    /**
     * Carries only the Description, under the same id 1 that registerService_args uses for it.
     */
    public static final class deregisterService_args extends CallStruct {
        public Description description;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                description = read(iprot, new Description());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "description", 1, description);
        }
    }

    /**
     * callbackService is decoded as a Description, while the reply in registerCallback_result
     * carries a DeviceCallback.
     */
    public static final class registerCallback_args extends CallStruct {
        public Description callbackService;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                callbackService = read(iprot, new Description());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "callbackService", 1, callbackService);
        }
    }

    /**
     * Every result struct here keeps the returned value at field id 0, while every args struct
     * numbers its fields from 1.
     */
    public static final class registerCallback_result extends CallStruct {
        public DeviceCallback success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.STRUCT) {
                success = read(iprot, new DeviceCallback());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "success", 0, success);
        }
    }

    /**
     * deregisterCallback, addRegistrarListener and removeRegistrarListener all use this one-field
     * layout, a DeviceCallback at id 1.
     */
    public static final class deregisterCallback_args extends CallStruct {
        public DeviceCallback callback;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                callback = read(iprot, new DeviceCallback());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "callback", 1, callback);
        }
    }

    public static final class getServicesByDevice_args extends CallStruct {
        public Device device;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                device = read(iprot, new Device());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "device", 1, device);
        }
    }

    public static final class getServicesByDevice_result extends CallStruct {
        public List<Description> success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // The list is read with Description as its element class and written with TType.STRUCT
            // elements, so the two must change together.
            if (field.id == 0 && field.type == TType.LIST) {
                success = readList(iprot, Description.class);
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeList(oprot, "success", 0, TType.STRUCT, success);
        }
    }

    /**
     * filter is a single DescriptionFilter struct at id 1, and the matching result is a list of
     * Device structs at id 0.
     */
    public static final class getKnownDevices_args extends CallStruct {
        public DescriptionFilter filter;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                filter = read(iprot, new DescriptionFilter());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "filter", 1, filter);
        }
    }

    public static final class getKnownDevices_result extends CallStruct {
        public List<Device> success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.LIST) {
                success = readList(iprot, Device.class);
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeList(oprot, "success", 0, TType.STRUCT, success);
        }
    }

    public static final class addRegistrarListener_args extends CallStruct {
        public DeviceCallback callback;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                callback = read(iprot, new DeviceCallback());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "callback", 1, callback);
        }
    }

    public static final class removeRegistrarListener_args extends CallStruct {
        public DeviceCallback callback;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 1 && field.type == TType.STRUCT) {
                callback = read(iprot, new DeviceCallback());
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeStruct(oprot, "callback", 1, callback);
        }
    }

    /**
     * getAllServices_result and getAllTrackedServices_result have identical layouts, a list of
     * DeviceServices at id 0, so only the operation name tells them apart.
     */
    public static final class getAllServices_result extends CallStruct {
        public List<DeviceServices> success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.LIST) {
                success = readList(iprot, DeviceServices.class);
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeList(oprot, "success", 0, TType.STRUCT, success);
        }
    }

    public static final class getAllTrackedServices_result extends CallStruct {
        public List<DeviceServices> success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.LIST) {
                success = readList(iprot, DeviceServices.class);
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeList(oprot, "success", 0, TType.STRUCT, success);
        }
    }

    /**
     * Uses the same element type as getServicesByDevice_result but is reached through a different
     * operation name.
     */
    public static final class getLocalRegisteredServices_result extends CallStruct {
        public List<Description> success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            if (field.id == 0 && field.type == TType.LIST) {
                success = readList(iprot, Description.class);
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeList(oprot, "success", 0, TType.STRUCT, success);
        }
    }

    public static final class getAppId_args extends CallStruct {
        public String sid;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // sid is read directly with readString rather than through read, since it is a plain
            // string and not a struct.
            if (field.id == 1 && field.type == TType.STRING) {
                sid = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            // writeString is used for plain strings in place of writeStruct.
            writeString(oprot, "sid", 1, sid);
        }
    }

    public static final class getAppId_result extends CallStruct {
        public String success;

        protected void readField(TProtocol iprot, TField field) throws TException {
            // A non-string field 0 is not taken as the answer and goes to CallStruct.readField
            // instead.
            if (field.id == 0 && field.type == TType.STRING) {
                success = iprot.readString();
            } else {
                super.readField(iprot, field);
            }
        }

        protected void writeFields(TProtocol oprot) throws TException {
            writeString(oprot, "success", 0, success);
        }
    }
}
