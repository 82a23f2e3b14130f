/*
 * Defines the remote calls of an activity registrar and both ends of them over Thrift. Iface lists
 * the operations. Client turns each operation into a named request through ThriftFields.call and
 * returns the decoded result. Processor reads a request by name, calls an Iface implementation and
 * hands back what it returns. Client and Processor must agree on the method name strings and the
 * argument order, since arguments travel by position as fields 1, 2, 3 and the result comes back
 * as field 0. A Client uses one pair of protocols and one running sequence number for all of its
 * calls.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class ActivityRegistrar {

    /**
     * Operations shared by Client and Processor; any of them may throw TException from the Thrift
     * layer.
     */
    public static interface Iface {

        public void registerActivity(Device sourceDevice, WPActivity activity) throws TException;

        public void deregisterActivity(Device sourceDevice, BasicActivityKey activityKey) throws TException;

        public List<Device> searchActivities(DeviceCallback callback) throws TException;

        public ActivityRegistrarSubscription subscribeToChanges(DeviceCallback callback) throws TException;

        public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback callback) throws TException;

        public void cancelSubscriptions(DeviceCallback callback) throws TException;

        public AccessLevelChangeCode changeActivityAccessLevel(Device originDevice, Device targetDevice,
                BasicActivityKey activityKey, ActivityAccessLevel accessLevel) throws TException;

        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devices) throws TException;

    }

    public static class Client implements TServiceClient, Iface {
        /**
         * Builds a Client from protocols; the one-argument form uses the same protocol both to
         * write requests and to read replies.
         */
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
         * Sequence number of the last request sent; it starts at 0 and is pre-incremented, so the
         * first call goes out as 1 and the second as 2.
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
         * Every Client method goes through here. name selects the remote method. resultKind is the
         * class expected in reply field 0, and is null for void, in which case null is returned.
         * args become fields 1 onward in the order given.
         */
        private Object call(String name, Class<?> resultKind, Object... args) throws TException {
            return ThriftFields.call(iprot_, oprot_, ++seqid_, name, resultKind, args);
        }

        public void registerActivity(Device sourceDevice, WPActivity activity) throws TException {
            call("registerActivity", null, sourceDevice, activity);
        }

        public void deregisterActivity(Device sourceDevice, BasicActivityKey activityKey) throws TException {
            call("deregisterActivity", null, sourceDevice, activityKey);
        }

        @SuppressWarnings("unchecked")
        public List<Device> searchActivities(DeviceCallback callback) throws TException {
            // For a list result, the result kind names the element class, so Device.class here
            // means the reply carries a list of Device.
            return (List<Device>) call("searchActivities", Device.class, callback);
        }

        public ActivityRegistrarSubscription subscribeToChanges(DeviceCallback callback) throws TException {
            return (ActivityRegistrarSubscription) call("subscribeToChanges",
                    ActivityRegistrarSubscription.class, callback);
        }

        public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback callback) throws TException {
            return (ActivityRegistrarSubscription) call("renewSubscriptions",
                    ActivityRegistrarSubscription.class, callback);
        }

        public void cancelSubscriptions(DeviceCallback callback) throws TException {
            call("cancelSubscriptions", null, callback);
        }

        public AccessLevelChangeCode changeActivityAccessLevel(Device originDevice, Device targetDevice,
                BasicActivityKey activityKey, ActivityAccessLevel accessLevel) throws TException {
            return (AccessLevelChangeCode) call("changeActivityAccessLevel", AccessLevelChangeCode.class,
                    originDevice, targetDevice, activityKey, accessLevel);
        }

        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devices) throws TException {
            call("activityDevicesModified", null, sourceDevice, activityKey, devices);
        }
    }

    /**
     * Serves the Iface operations on the receiving side; ThriftFields.Processor.process calls
     * invoke with the method name taken from the incoming message.
     */
    public static class Processor<I extends Iface> extends ThriftFields.Processor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        @SuppressWarnings("unchecked")
        Object invoke(String name, TProtocol in) throws TException {
            // a[k] holds argument field k + 1, or null when that field was absent from the
            // request, so an implementation can receive null for any parameter.
            Object[] a;
            if (name.equals("registerActivity")) {
                a = args(in, Device.class, WPActivity.class);
                iface_.registerActivity((Device) a[0], (WPActivity) a[1]);
                return null;
            } else if (name.equals("deregisterActivity")) {
                a = args(in, Device.class, BasicActivityKey.class);
                iface_.deregisterActivity((Device) a[0], (BasicActivityKey) a[1]);
                return null;
            } else if (name.equals("searchActivities")) {
                a = args(in, DeviceCallback.class);
                return iface_.searchActivities((DeviceCallback) a[0]);
            } else if (name.equals("subscribeToChanges")) {
                a = args(in, DeviceCallback.class);
                return iface_.subscribeToChanges((DeviceCallback) a[0]);
            } else if (name.equals("renewSubscriptions")) {
                a = args(in, DeviceCallback.class);
                return iface_.renewSubscriptions((DeviceCallback) a[0]);
            } else if (name.equals("cancelSubscriptions")) {
                a = args(in, DeviceCallback.class);
                iface_.cancelSubscriptions((DeviceCallback) a[0]);
                return null;
            } else if (name.equals("changeActivityAccessLevel")) {
                a = args(in, Device.class, Device.class, BasicActivityKey.class, ActivityAccessLevel.class);
                return iface_.changeActivityAccessLevel((Device) a[0], (Device) a[1], (BasicActivityKey) a[2],
                        (ActivityAccessLevel) a[3]);
            } else if (name.equals("activityDevicesModified")) {
                // For the list argument, Device.class names the element class, so a[2] is a List
                // of Device.
                a = args(in, Device.class, BasicActivityKey.class, Device.class);
                iface_.activityDevicesModified((Device) a[0], (BasicActivityKey) a[1], (List<Device>) a[2]);
                return null;
            }
            // Any other name gets the sentinel, which process turns into an UNKNOWN_METHOD
            // application error after skipping the unread arguments.
            return UNKNOWN_METHOD;
        }
    }
}
