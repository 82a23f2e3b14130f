/*
 * Defines the callback service that pushes activity changes to a listener. An Iface holds nine
 * notification operations, a Client sends each one as a named request, and a Processor decodes a
 * named request and calls a local Iface implementation. Every operation returns void, so the
 * Client always passes null as the result kind and the Processor returns null for any matched
 * name. Each notification names the source Device first. Request encoding is left to ThriftFields,
 * keyed by method name and by the argument classes each branch lists.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class ActivityProviderCallback {

    /**
     * activityAdded and activitiesFound carry whole WPActivity values, while removal and the
     * change notifications identify the activity only by its BasicActivityKey. The extended
     * variants add a DeviceCallback data source after the property or properties, and
     * activityAccessLevelChanged also carries the Device that requested the change.
     */
    public static interface Iface {

        public void activityAdded(Device sourceDevice, WPActivity activity) throws TException;

        public void activityRemoved(Device sourceDevice, BasicActivityKey activityKey) throws TException;

        public void propertyChanged(Device sourceDevice, BasicActivityKey activityKey,
                Property property) throws TException;

        public void propertiesChanged(Device sourceDevice, BasicActivityKey activityKey,
                List<Property> properties) throws TException;

        public void extendedPropertyChanged(Device sourceDevice, BasicActivityKey activityKey,
                Property property, DeviceCallback dataSource) throws TException;

        public void extendedPropertiesChanged(Device sourceDevice, BasicActivityKey activityKey,
                List<Property> properties, DeviceCallback dataSource) throws TException;

        public void activityAccessLevelChanged(Device sourceDevice, BasicActivityKey activityKey,
                ActivityAccessLevel accessLevel, Device changeRequester) throws TException;

        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devicesInvolved) throws TException;

        public void activitiesFound(Device sourceDevice, List<WPActivity> activities) throws TException;

    }

    /**
     * Client state is the two protocols plus a sequence id that grows by one for each call made on
     * this object.
     */
    public static class Client implements TServiceClient, Iface {
        public static class Factory implements TServiceClientFactory<Client> {
            public Factory() {
            }

            /**
             * Passing one protocol uses it for both directions.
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
         * Pre-incremented in call, so the first notification carries 1.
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
         * Every caller passes null for resultKind because no notification returns a value.
         */
        private Object call(String name, Class<?> resultKind, Object... args) throws TException {
            return ThriftFields.call(iprot_, oprot_, ++seqid_, name, resultKind, args);
        }

        /**
         * Arguments are sent in Iface order, and the Processor reads them back in that same
         * positional order.
         */
        public void activityAdded(Device sourceDevice, WPActivity activity) throws TException {
            call("activityAdded", null, sourceDevice, activity);
        }

        public void activityRemoved(Device sourceDevice, BasicActivityKey activityKey) throws TException {
            call("activityRemoved", null, sourceDevice, activityKey);
        }

        public void propertyChanged(Device sourceDevice, BasicActivityKey activityKey,
                Property property) throws TException {
            call("propertyChanged", null, sourceDevice, activityKey, property);
        }

        public void propertiesChanged(Device sourceDevice, BasicActivityKey activityKey,
                List<Property> properties) throws TException {
            call("propertiesChanged", null, sourceDevice, activityKey, properties);
        }

        public void extendedPropertyChanged(Device sourceDevice, BasicActivityKey activityKey,
                Property property, DeviceCallback dataSource) throws TException {
            // dataSource travels as the last argument, after the property.
            call("extendedPropertyChanged", null, sourceDevice, activityKey, property, dataSource);
        }

        public void extendedPropertiesChanged(Device sourceDevice, BasicActivityKey activityKey,
                List<Property> properties, DeviceCallback dataSource) throws TException {
            call("extendedPropertiesChanged", null, sourceDevice, activityKey, properties, dataSource);
        }

        public void activityAccessLevelChanged(Device sourceDevice, BasicActivityKey activityKey,
                ActivityAccessLevel accessLevel, Device changeRequester) throws TException {
            call("activityAccessLevelChanged", null, sourceDevice, activityKey, accessLevel, changeRequester);
        }

        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devicesInvolved) throws TException {
            call("activityDevicesModified", null, sourceDevice, activityKey, devicesInvolved);
        }

        public void activitiesFound(Device sourceDevice, List<WPActivity> activities) throws TException {
            call("activitiesFound", null, sourceDevice, activities);
        }
    }

    /**
     * Holds one Iface implementation and dispatches each decoded request name to it.
     */
    public static class Processor<I extends Iface> extends ThriftFields.Processor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        /**
         * Needed because several branches cast a decoded Object to a parameterised List type,
         * which the compiler cannot check.
         */
        @SuppressWarnings("unchecked")
        Object invoke(String name, TProtocol in) throws TException {
            Object[] a;
            // Each branch passes args one class per argument, matching the count and positions the
            // Client sends, and casts each element of the result by position.
            if (name.equals("activityAdded")) {
                a = args(in, Device.class, WPActivity.class);
                iface_.activityAdded((Device) a[0], (WPActivity) a[1]);
                return null;
            } else if (name.equals("activityRemoved")) {
                a = args(in, Device.class, BasicActivityKey.class);
                iface_.activityRemoved((Device) a[0], (BasicActivityKey) a[1]);
                return null;
            } else if (name.equals("propertyChanged")) {
                a = args(in, Device.class, BasicActivityKey.class, Property.class);
                iface_.propertyChanged((Device) a[0], (BasicActivityKey) a[1], (Property) a[2]);
                return null;
            } else if (name.equals("propertiesChanged")) {
                a = args(in, Device.class, BasicActivityKey.class, Property.class);
                iface_.propertiesChanged((Device) a[0], (BasicActivityKey) a[1], (List<Property>) a[2]);
                return null;
            } else if (name.equals("extendedPropertyChanged")) {
                a = args(in, Device.class, BasicActivityKey.class, Property.class, DeviceCallback.class);
                iface_.extendedPropertyChanged((Device) a[0], (BasicActivityKey) a[1], (Property) a[2],
                        (DeviceCallback) a[3]);
                return null;
            } else if (name.equals("extendedPropertiesChanged")) {
                a = args(in, Device.class, BasicActivityKey.class, Property.class, DeviceCallback.class);
                iface_.extendedPropertiesChanged((Device) a[0], (BasicActivityKey) a[1], (List<Property>) a[2],
                        (DeviceCallback) a[3]);
                return null;
            } else if (name.equals("activityAccessLevelChanged")) {
                // Four arguments here, read in order: source device, activity key, new access
                // level, and the requesting device.
                a = args(in, Device.class, BasicActivityKey.class, ActivityAccessLevel.class, Device.class);
                iface_.activityAccessLevelChanged((Device) a[0], (BasicActivityKey) a[1],
                        (ActivityAccessLevel) a[2], (Device) a[3]);
                return null;
            } else if (name.equals("activityDevicesModified")) {
                a = args(in, Device.class, BasicActivityKey.class, Device.class);
                iface_.activityDevicesModified((Device) a[0], (BasicActivityKey) a[1], (List<Device>) a[2]);
                return null;
            } else if (name.equals("activitiesFound")) {
                a = args(in, Device.class, WPActivity.class);
                iface_.activitiesFound((Device) a[0], (List<WPActivity>) a[1]);
                return null;
            }
            // Reached when the name matches none of the nine operations.
            return UNKNOWN_METHOD;
        }
    }
}
