/*
 * Defines the remote activity-provider service as three parts. An Iface lists five operations, a
 * Client turns each Iface call into a named request, and a Processor turns a named request back
 * into a call on a local Iface implementation. Client and Processor must agree on the method name
 * strings and on the order and classes of the arguments, because the Processor reads arguments by
 * position and class. The actual encoding is handed to ThriftFields on both sides.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class ActivityProvider {

    public static interface Iface {

        public void getCurrentActivities(DeviceCallback callback) throws TException;

        public ActivityProviderSubscription subscribeToChanges(DeviceCallback callback) throws TException;

        public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException;

        public void cancelSubscription(String subscriptionId) throws TException;

        public AccessLevelChangeCode changeActivityAccessLevel(Device callerDevice, BasicActivityKey activityKey,
                ActivityAccessLevel accessLevel) throws TException;

    }

    /**
     * Each Client keeps a pair of protocols and a running sequence id and holds no other state.
     */
    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            /**
             * With a single protocol, the same object serves as both input and output.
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
         * Pre-incremented in call, so the first request carries 1 and each later request the next
         * number.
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

        private Object call(String name, Class<?> resultKind, Object... args) throws TException {
            // resultKind is null for the void operations and the expected return class otherwise;
            // each caller casts the returned Object to that class.
            return ThriftFields.call(iprot_, oprot_, ++seqid_, name, resultKind, args);
        }

        public void getCurrentActivities(DeviceCallback callback) throws TException {
            call("getCurrentActivities", null, callback);
        }

        public ActivityProviderSubscription subscribeToChanges(DeviceCallback callback) throws TException {
            return (ActivityProviderSubscription) call("subscribeToChanges", ActivityProviderSubscription.class,
                    callback);
        }

        public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException {
            return (ActivityProviderSubscription) call("renewSubscription", ActivityProviderSubscription.class,
                    subscriptionId);
        }

        public void cancelSubscription(String subscriptionId) throws TException {
            call("cancelSubscription", null, subscriptionId);
        }

        public AccessLevelChangeCode changeActivityAccessLevel(Device callerDevice, BasicActivityKey activityKey,
                ActivityAccessLevel accessLevel) throws TException {
            return (AccessLevelChangeCode) call("changeActivityAccessLevel", AccessLevelChangeCode.class,
                    callerDevice, activityKey, accessLevel);
        }
    }

    /**
     * Dispatches incoming requests by method name to the wrapped Iface.
     */
    public static class Processor<I extends Iface> extends ThriftFields.Processor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        /**
         * For each known name, args is given the argument classes in declaration order, and its
         * results are cast position by position. Void operations return null, and a name matching
         * none of the branches returns UNKNOWN_METHOD.
         */
        Object invoke(String name, TProtocol in) throws TException {
            Object[] a;
            if (name.equals("getCurrentActivities")) {
                a = args(in, DeviceCallback.class);
                iface_.getCurrentActivities((DeviceCallback) a[0]);
                return null;
            } else if (name.equals("subscribeToChanges")) {
                a = args(in, DeviceCallback.class);
                return iface_.subscribeToChanges((DeviceCallback) a[0]);
            } else if (name.equals("renewSubscription")) {
                a = args(in, String.class);
                return iface_.renewSubscription((String) a[0]);
            } else if (name.equals("cancelSubscription")) {
                a = args(in, String.class);
                iface_.cancelSubscription((String) a[0]);
                return null;
            } else if (name.equals("changeActivityAccessLevel")) {
                // Argument classes must follow the Iface signature order: caller device, activity
                // key, then access level.
                a = args(in, Device.class, BasicActivityKey.class, ActivityAccessLevel.class);
                return iface_.changeActivityAccessLevel((Device) a[0], (BasicActivityKey) a[1],
                        (ActivityAccessLevel) a[2]);
            }
            return UNKNOWN_METHOD;
        }
    }
}
