/*
 * Answers diagnostic queries about device and subscription state as a system service. One query
 * joins the registrar's live service lists with its tracked lists. It reports each live device's
 * current authorization level and, on request, the tracked services that device no longer lists.
 * The other query walks the publish/subscribe tracker's stores from device to publisher to
 * property, reporting live and optionally expired subscribers per property. Both queries build
 * fresh Thrift result objects on each call, and the class holds no fields between calls.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.eventnotifier.PropertySubscriptions;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.state.DeviceServiceAccessibilityInfo;
import com.amazon.whisperlink.service.state.PropertySubscribers;
import com.amazon.whisperlink.service.state.PublisherProperties;
import com.amazon.whisperlink.service.state.StateProvider;
import com.amazon.whisperlink.service.state.WPENInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class StateProviderService extends DefaultSystemService implements StateProvider.Iface {
    private static final String TAG = "StateProviderService";

    @Override
    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean invalidPeers) throws TException {
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        // The live list drives the output; the tracked list is only consulted to find differences.
        List<DeviceServices> liveRegisteredServices = registrar.getAllServices();
        List<DeviceServices> trackedServices = registrar.getAllTrackedServices();
        // One result per live device, so devices that appear only in the tracked list are never
        // reported.
        List<DeviceServiceAccessibilityInfo> infoList = new ArrayList<DeviceServiceAccessibilityInfo>(liveRegisteredServices.size());

        for (DeviceServices allDeviceServices : liveRegisteredServices) {
            DeviceServiceAccessibilityInfo info = new DeviceServiceAccessibilityInfo(allDeviceServices.getDevice(), 
                    WhisperLinkUtil.getCurrentAuthorizationLevelForDevice(allDeviceServices.getDevice()),
                    allDeviceServices.getServices());
            infoList.add(info);
            if (invalidPeers) {
                for (DeviceServices trackedDeviceServices : trackedServices) {
                    // Devices are matched by uuid, and only the first tracked entry with that uuid
                    // is used. Its services minus the live ones become the inaccessible list; for
                    // example, tracked {A, B, C} and live {A, C} give [B]. Going through a set
                    // drops duplicates, relies on Description equality and leaves the order of the
                    // resulting list unspecified.
                    if (trackedDeviceServices.device.uuid.equals(allDeviceServices.device.uuid)) {
                        // Sized at twice the tracked count so the set does not need to grow while
                        // they are added.
                        Set<Description> inaccessibleServicesSet = new HashSet<Description>(trackedDeviceServices.getServices().size() * 2);
                        inaccessibleServicesSet.addAll(trackedDeviceServices.getServices());
                        inaccessibleServicesSet.removeAll(allDeviceServices.getServices());
                        List<Description> inaccessibleServicesList = new ArrayList<Description>(inaccessibleServicesSet.size());
                        inaccessibleServicesList.addAll(inaccessibleServicesSet);
                        info.setInaccessibleServices(inaccessibleServicesList);
                        break;
                    }
                }
            }
        }
        return infoList;
    }
    
    @Override
    public List<WPENInfo> getWPENInfo(boolean invalidSubscribers) throws TException {
        Map<String, Map<Description, Map<String, PropertySubscriptions>>> publishersMap = PubSubTracker.getSingletonInstance().getDevicePublisherStore();
        Map<String, Device> devicesMap = PubSubTracker.getSingletonInstance().getDevicesStore();
        SubsExpirationTracker subsExpirationTracker = PubSubTracker.getSingletonInstance().getExpirationTracker();
        // The time is read once, so every subscriber in the reply is judged live or expired
        // against the same instant.
        long curTime = System.currentTimeMillis();
        List<WPENInfo> wpenInfoList = new ArrayList<WPENInfo>();
        for (Entry<String, Map<Description, Map<String, PropertySubscriptions>>> deviceEntry : publishersMap.entrySet()) {
            WPENInfo deviceWPEN = new WPENInfo();
            // Added before it is filled, so a device whose publisher map is null or empty still
            // appears in the reply, with its publisher properties left unset.
            wpenInfoList.add(deviceWPEN);
            
            deviceWPEN.publisherDevice = devicesMap.get(deviceEntry.getKey());

            if (deviceWPEN.publisherDevice == null) {
                // Publisher without a known device: report it under a placeholder device
                Log.error(TAG, "Registered device is not present in the devices store in WPEN :" + deviceEntry.getKey());
                deviceWPEN.publisherDevice = new Device();
                // The placeholder's uuid is the store key with " (Bad Device)" appended; for
                // example, key "abc" is reported as "abc (Bad Device)".
                deviceWPEN.publisherDevice.setUuid(deviceEntry.getKey() + " (Bad Device)");
            }
            
            Map<Description, Map<String, PropertySubscriptions>> publisherDeviceMap = deviceEntry.getValue();
            if (publisherDeviceMap == null || publisherDeviceMap.isEmpty()) {
                continue;
            }

            deviceWPEN.setPublisherProps(new ArrayList<PublisherProperties>(publisherDeviceMap.entrySet().size()));
            for (Entry<Description, Map<String, PropertySubscriptions>> publisherEntry : publisherDeviceMap.entrySet()) {
                PublisherProperties publisherProps = new PublisherProperties();
                // Likewise added first, so a publisher with no property subscriptions is listed
                // with only its description.
                deviceWPEN.getPublisherProps().add(publisherProps);
                
                publisherProps.setPublisher(publisherEntry.getKey());

                Map<String, PropertySubscriptions> propertySubscriptionMap = publisherEntry.getValue();
                if (propertySubscriptionMap == null || propertySubscriptionMap.isEmpty()) {
                    continue;
                }

                publisherProps.setPropertySubcribers(new ArrayList<PropertySubscribers>(propertySubscriptionMap.entrySet().size()));
                // Each property under this publisher yields one entry, carrying the property and
                // its subscriber lists.
                for(Entry<String, PropertySubscriptions> propSubEntry : propertySubscriptionMap.entrySet()) {
                    PropertySubscriptions propSubs = propSubEntry.getValue();
                    PropertySubscribers propSubscribers = new PropertySubscribers();
                    propSubscribers.setProperty(propSubs.getProperty());

                    // Live subscribers are those the expiration tracker still counts as current at
                    // curTime, with zero passed as the last argument.
                    propSubscribers.setValidSubscribers(propSubs.getLiveSubscribers(subsExpirationTracker, curTime, 0L));

                    if (invalidSubscribers) { // should include expired
                        // Expired subscribers are gathered only when the caller asks for them;
                        // otherwise the invalid list stays unset.
                        propSubscribers.setInvalidSubscribers(propSubs.getExpiredSubscribers(subsExpirationTracker, curTime, 0L));
                    }
                    publisherProps.getPropertySubcribers().add(propSubscribers);
                }
            }
        }
        return wpenInfoList;
    }

    @Override
    public Description getSystemServiceDescription() {
        // The description comes from a shared utility rather than from a static field held here,
        // unlike the two auth services.
        return WhisperLinkUtil.getStateProviderServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        return new StateProvider.Processor<StateProviderService>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
