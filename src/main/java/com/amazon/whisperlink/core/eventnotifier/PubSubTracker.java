package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPENValidationUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <li>Tracks all available properties on all publishers, on all publishers for all devices.</li>
 * <li>Tracks the subscriptions on all properties from all subscribers.</li>
 * <li>Manages expirations.</li>
 * <li>Return the list of properties to be notified to a given subscriber.</li>
 */
public class PubSubTracker extends Observable implements TimeChangeEventListener {
  /**
   * Devices' UUIDs to list of publishers mapping. Each published would have a list of available
   * property and subscribers of that property.
   */
  private final Map<String, Map<Description, Map<String, PropertySubscriptions>>> devicePublisherStore;

  private final Object observableLock = new Object();

  private final Map<String, Device> devicesStore;
  private static final String TAG = "WPEN.PubSubTracker";

  private final long expirationTimeInMillis;
  static final long DEFAULT_EXPIRATION_TIME_IN_MILLIS = 10 * 60 * 1000;

  /**
   * <li>Singleton class.</li>
   * <li>Instance can be retrieved via the getSingletonInstance() method.</li>
   */
  private static class SingletonHolder {
    public static final PubSubTracker INSTANCE = new PubSubTracker();
  }

  /** Device callback instance validator */
  Validator validator = new Validator() {
    @Override
    public boolean isCallbackValid(DeviceCallback deviceCallback) {
      return WPENValidationUtil.isCallbackValid(deviceCallback);
    }
  };

  /** Description comparator. Compares all they fields against SID as SIDs may not be unique. */
  private DescriptionComparator descriptionComparator = new DescriptionComparator();

  /** The listener */
  private PubSubChangeListener listener;

  /** <li>Comparator class for description object.</li>
   * <li>Description objects are compared based on their SIDs not equality.</li> */
  private static class DescriptionComparator implements Comparator<Description> {
    @Override
    public int compare(Description lhs, Description rhs) {
      if (lhs == null && rhs == null) {
        return 0;
      }
      if (lhs == null) {
        return -1; // nulls go first
      }
      if (rhs == null) {
        return 1; // nulls go first
      }
      if (StringUtil.isEmpty(lhs.getSid()) && StringUtil.isEmpty(rhs.getSid())) {
        return 0;
      }
      if (StringUtil.isEmpty(lhs.getSid())) {
        return -1; // Empty SIDs go first
      }
      if (StringUtil.isEmpty(rhs.getSid())) {
        return 1; // Empty SIDs go first
      }

      int comparison = lhs.getSid().compareTo(rhs.getSid());
      if (comparison != 0) {
        return comparison;
      }
      comparison = lhs.accessLevel - rhs.accessLevel;
      if (comparison != 0) {
        return comparison;
      }

      return lhs.security - rhs.security;
    }
  }

  private int subscriptionId = 1;

  /**
   * Listener for Properties change notifications.
   * Only one registers with pub sub tracker. This listener is given all properties to change,
   * including subscriber less properties, so that application can maintain a local copy of publisher's
   * properties for all of its local subscribers.
   */
  public interface PubSubChangeListener {
    /**
     * Notifications on property change for a publisher
     * @param publisher publisher whose property has changed
     * @param props properties that have changed
     * @param device device hosting the publisher
     */
    void propertiesChangedNotification(Description publisher, List<Property> props,
        Device device);
  }

  /**
   * Methods as a data container. Carries info regarding subscription expirations and renewals
   * <li>A single subscription might get renewed for multiple properties belonging to various
   * publishers.</li>
   */
  private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();

  /**
   * Instantiates a new event notifier.
   *
   * @param expirationTime
   *            the expiration time
   */
  PubSubTracker(final long expirationTime) {
    expirationTimeInMillis = expirationTime;
    devicePublisherStore = new ConcurrentHashMap<String, Map<Description, Map<String, PropertySubscriptions>>>();
    devicesStore = new ConcurrentHashMap<String, Device>();
  }

  /** Instantiates a new event notifier. */
  private PubSubTracker() {
    this(DEFAULT_EXPIRATION_TIME_IN_MILLIS);
  }

  /** Returns a singleton instance of the class. */
  public static PubSubTracker getSingletonInstance() {
    return PubSubTracker.SingletonHolder.INSTANCE;
  }

  /**
   * <li>Registers a publisher to hold the list of given properties.</li>
   * <li>Registers a publisher to hold all pseudo properties.</li>
   *
   * @param publisher
   *            the publisher
   * @param device
   *            the device
   * @param props
   *            the props
   * @return result
   */
  public ResultCode registerProperties(Device device,
      Description publisher, List<Property> props) {
    if (!WPENValidationUtil.isDeviceValid(device)
        || !WPENValidationUtil.isPublisherValid(publisher) || !WPENValidationUtil.arePropertiesValid(props)) {
      Log.debug(TAG, "registerProperties: Invalid parameter(s). All Params :" +
          " Device :" + WhisperLinkUtil.printDeviceUuid(device) +
          ": Publisher :" + publisher + ": Properties :" + props);
      return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
    }

    synchronized (this) {
      for (final Property prop : props) {
        registerProperty(device, publisher, prop, false, false);
      }
    }
    // Notify observers of new property registration
    synchronized (observableLock) {
      setChanged();
      notifyObservers(new PropertiesHolder(device, publisher, props, false));
    }
    return ResultCode.SUCCESSFUL;
  }
  /**
   * <li>Registers a publisher to hold the list of given extended properties.</li>
   * <li>Registers a publisher to hold all pseudo properties.</li>
   *
   * @param publisher
   *            the publisher
   * @param device
   *            the device
   * @param props
   *            the props
   * @return result
   */
  public ResultCode registerExtendedProperties(Device device,
      Description publisher, List<Property> props) {
    if (!WPENValidationUtil.isDeviceValid(device)
        || !WPENValidationUtil.isPublisherValid(publisher) || !WPENValidationUtil.arePropertiesValid(props)) {
      Log.debug(TAG, "registerExtendedProperties: Invalid parameter(s). All Params :" +
          " Device :" + WhisperLinkUtil.printDeviceUuid(device) +
          ": Publisher :" + publisher + ": Properties :" + props);
      return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
    }

    synchronized (this) {
      for (final Property prop : props) {
        registerProperty(device, publisher, prop, false, true);
      }
    }

    // Notify observers of new property registration
    synchronized (observableLock) {
      setChanged();
      notifyObservers(new PropertiesHolder(device, publisher, props, true));
    }
    return ResultCode.SUCCESSFUL;
  }

  /**
   * <li>Registers a publisher to hold the given property.</li>
   * <li>Registers a publisher to hold all pseudo property.</li>
   * <li>If same property is being registered by multiple devices, the latest value
   * is honored. If the multiple publishers/problems try to set extendibility different values, it may
   * lead to PROBLEM.</li>
   * <li>Is used to update values of property if they are changed at any point of time</li>
   *
   * @param publisher
   *            the publisher
   * @param device
   *            the device
   * @param prop
   *            the prop
   * @param shouldNotify whether observers are notified of this single property registration
   * @param extended flag indicating is the properties are to be extended
   */
  private void registerProperty(Device device,
      Description publisher, Property prop, boolean shouldNotify, boolean extended) {
    synchronized (this) {
      if (!devicePublisherStore.containsKey(device.getUuid())) {
        devicesStore.put(device.getUuid(), device);
        devicePublisherStore.put(device.getUuid(),
            new TreeMap<Description, Map<String, PropertySubscriptions>>(
                new DescriptionComparator()));
      }
      final Map<Description, Map<String, PropertySubscriptions>> publishers =
          devicePublisherStore.get(device.getUuid());
      if (!publishers.containsKey(publisher)) {
        publishers.put(publisher, new HashMap<String, PropertySubscriptions>());
        final Property allPubProp = new Property("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES", null);
        publishers.get(publisher).put(allPubProp.key, new PropertySubscriptions(allPubProp, extended));
      }
      Log.debug(TAG, "Registering property :" + prop + ": publisher :" + publisher +
          ": extended :" + extended);
      final Map<String, PropertySubscriptions> pubs = publishers.get(publisher);
      if (!pubs.containsKey(prop.key)) {
        pubs.put(prop.key, new PropertySubscriptions(prop, extended));
      } else {
        final PropertySubscriptions pseudo = pubs.get(prop.key);
        Log.info(TAG, "Pseudo property registered already. Original extension value :" +
            pseudo.isPropertyExtended());
        if (pseudo.isPropertyExtended() != extended) {
          // Overriding with new value. New value would take effect.
          pseudo.setExtended(extended);
        }
        // There can be different values for the same property from two devices.
        // The latest one is kept.
        pseudo.setValue(prop.value);
      }
    }
    if (shouldNotify) {
      // Notify observers of new property registration
      synchronized (observableLock) {
        setChanged();
        notifyObservers(new PropertiesHolder(device, publisher, prop, extended));
      }
    }
  }

  /**
   * Deregisters a publisher.
   *
   * @param publisher
   *            publisher to deregister
   * @param device
   *            device that publisher belongs
   * @param currentTime
   *            the current time in milliseconds
   * @return list of callbacks to expire
   */
  public synchronized List<DeviceCallback> deregisterAllProperties(Device device,
      Description publisher, long currentTime) {
    final List<DeviceCallback> callbacksToExpire = new ArrayList<DeviceCallback>();
    if (!WPENValidationUtil.isDeviceValid(device)
        || !WPENValidationUtil.isPublisherValid(publisher)) {
      Log.error(TAG, "registerProperties: Invalid parameter(s). All Params :" +
          " Device :" + WhisperLinkUtil.printDeviceUuid(device) +
          ": Publisher :" + publisher);
      return callbacksToExpire;
    }

    final Map<String, PropertySubscriptions> subscriptions = getProperties(device, publisher);
    if (subscriptions == null) {
      Log.warning(TAG, "deregisterAllProperties: Subscriptions not present for publisher :" +
          publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(device));
      return callbacksToExpire;
    }

    for (final String prop : subscriptions.keySet()) {
      final PropertySubscriptions properties = subscriptions
          .get(prop);

      final List<DeviceCallback> deviceCallbacks = properties.getLiveSubscribers(expirationTracker, currentTime,
          DEFAULT_EXPIRATION_TIME_IN_MILLIS);
      callbacksToExpire.addAll(deviceCallbacks);
    }
    devicePublisherStore.get(device.getUuid()).remove(publisher);

    // Drop the device entry once it has no publishers left
    if (devicePublisherStore.get(device.getUuid()).isEmpty()) {
      devicePublisherStore.remove(device.getUuid());
    }

    return callbacksToExpire;
  }

  /** Returns if a given property of the given publisher on the device is extended or not. */
  public synchronized boolean isPropertyExtended(Device device,
      Description publisher, Property prop) {
    final Map<String, PropertySubscriptions> subscriptions = getProperties(device, publisher);
    if (subscriptions == null || !subscriptions.containsKey(prop.key)) {
      Log.debug(TAG, "isPropertyExtended: Subscriptions not present for Property :" +
          prop + " of publisher :" + publisher + " from device :" + WhisperLinkUtil.printDeviceUuid(device));
      return false;
    }
    return subscriptions.get(prop.key)
        .isPropertyExtended();
  }

  /**
   * <li>Updates callbacks to notify on given property if due.</li>
   * <li>Returns the properties to notify, per callback.</li>
   *
   * @param device
   *            the device of the publisher
   * @param publisher
   *            the publisher
   * @param props
   *            the props
   * @param currentTime
   *            the current time in milliseconds
   * @return the notifiable properties as map
   */
  public synchronized Map<DeviceCallback, PropertiesList> getNotifiableSubscribers(
      Device device, Description publisher,
      List<Property> props, long currentTime) {
    final Map<DeviceCallback, PropertiesList> notifiableProperties =
        new HashMap<DeviceCallback, PropertiesList>();

    final Map<String, PropertySubscriptions> properties = getProperties(device, publisher);
    if (properties == null) {
      Log.warning(TAG, "getNotifiableSubscribers: Could not get subscriptions of publisher :" +
          publisher + " from device :" +
          WhisperLinkUtil.printDeviceUuid(device));
      return notifiableProperties;
    }
    // Special property's list of subscribers are always notified.
    final PropertySubscriptions allAvailablePropsProperties =
        properties.get("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES");
    final List<DeviceCallback> callbacksForAllAvailableProps =
        allAvailablePropsProperties.getNotifiableSubscribers(
            allAvailablePropsProperties.getProperty(), expirationTracker,
            currentTime, DEFAULT_EXPIRATION_TIME_IN_MILLIS);

    for (final Property prop : props) {
      final PropertySubscriptions subsPro = properties.get(prop.key);
      if (subsPro == null) {
        Log.debug(TAG, "Subscriptions for property :" + prop + ": are null");
        continue;
      }

      final boolean isExtended = subsPro.isPropertyExtended();
      final List<DeviceCallback> callbacksForProp =
          subsPro.getNotifiableSubscribers(
              prop, expirationTracker, currentTime, DEFAULT_EXPIRATION_TIME_IN_MILLIS);

      final Set<DeviceCallback> subscribers = new HashSet<DeviceCallback>();
      subscribers.addAll(callbacksForProp);
      if (!callbacksForAllAvailableProps.isEmpty()) {
        subscribers.addAll(callbacksForAllAvailableProps);
      }
      for (final DeviceCallback subscriber : subscribers) {
        if (!notifiableProperties.containsKey(subscriber)) {
          notifiableProperties.put(subscriber,
              new PropertiesList());
        }

        if (isExtended) {
          Log.debug(TAG, "Adding Extended property :" + prop + ": to callback :"
              + WhisperLinkUtil.printDeviceCallback(subscriber));
          notifiableProperties.get(subscriber)
              .addExtendedProperty(prop);
        } else {
          Log.debug(TAG, "Adding property :" + prop + ": to callback :" +
              WhisperLinkUtil.printDeviceCallback(subscriber));
          notifiableProperties.get(subscriber)
              .addProperty(prop);
        }
      }
    }
    return notifiableProperties;
  }

  /**
   * <li>Cancels subscription.</li>
   * <li>CAVEAT: If there is a renewal, in flight, while this method is called,
   * subscription may still remain.</li>
   *
   * @param device
   *            the device
   * @param subscriptionId
   *            the subscription id
   */
  public synchronized void cancelSubscription(Device device,
      String subscriptionId) {
    stopTrackingExpiration(subscriptionId);
    final Map<Description, Map<String, PropertySubscriptions>> publisherMap =
        getPublisherStore(device);
    if (publisherMap == null) {
      return;
    }
    for (final Description publisher : publisherMap.keySet()) {
      final Map<String, PropertySubscriptions> propertyMap = publisherMap
          .get(publisher);
      for (final String key : propertyMap.keySet()) {
        final PropertySubscriptions subs = propertyMap.get(key);
        subs.removeSubscriberWithId(subscriptionId);
      }
    }
  }

  /**
   * Subscribes to the properties with notification policies..
   *
   * @return the subscription reply
   */
  public synchronized SubscriptionReply addSubscriber(Device device,
      Description publisher, DeviceCallback subscriber,
      List<PropertySubscriptionInfo> propsInfo) {
    SubscriptionReply reply = new SubscriptionReply();

    if (!WPENValidationUtil.isDeviceValid(device)
        || !WPENValidationUtil.isPublisherValid(publisher) || !WPENValidationUtil.arePropertiesInfoValid(propsInfo)
        || !validator.isCallbackValid(subscriber)) {
      Log.error(TAG, "registerProperties: Invalid parameter(s). All Params :" +
          " Device :" + WhisperLinkUtil.printDeviceUuid(device) +
          ": Publisher :" + publisher +
          ": Properties Info :" + propsInfo + ": callback :"
          + WhisperLinkUtil.printDeviceCallback(subscriber));
      reply.result = SubscriptionResult.NO_PROPERTIES_SUBSCRIBED;
      reply.reason = SubscriptionResultReason.INVALID_PARAMS;
      return reply;
    }

    reply.subscriptionId = getNextSubscriptionId();
    reply.expirationTimeInMillis = getExpirationTimeInMillis();
    startTrackingExpiration(reply.subscriptionId, reply.expirationTimeInMillis);

    reply.subscribedProperties = new ArrayList<Property>();
    // Add subscription to store
    Map<Description, Map<String, PropertySubscriptions>> publishers =
        getPublisherStore(device);
    if (publishers == null) {
      Log.debug(TAG, "Publisher & Device not present :" + publisher +
          ":" + WhisperLinkUtil.printDeviceUuid(device));
      devicesStore.put(device.getUuid(), device);
      publishers = new TreeMap<Description, Map<String, PropertySubscriptions>>(
          new DescriptionComparator());
      publishers.put(publisher, new HashMap<String, PropertySubscriptions>());

      // Ensure in-synch data members
      devicePublisherStore.put(device.getUuid(), publishers);
    } else if (!publishers.containsKey(publisher)) {
      Log.info(TAG, "Publisher not yet registered :" + publisher);
      publishers.put(publisher, new HashMap<String, PropertySubscriptions>());
    }

    final Map<String, PropertySubscriptions> props = publishers.get(publisher);

    boolean areAllPropertiesSubscribed = false;
    if (props.isEmpty()) {
      Log.info(TAG, "Not properties yet for publisher :" + publisher);
      /** Add all available property. */
      final Property allAvailableProps = new Property("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES", null);
      props.put(allAvailableProps.key, new PropertySubscriptions(
          allAvailableProps, false));

      areAllPropertiesSubscribed = true;
    } else {
      /** Publisher registered. Add the requested properties that are not present yet. */
      for (final PropertySubscriptionInfo prop : propsInfo) {
        if (!props.containsKey(prop.key)) {
          props.put(prop.key,
              new PropertySubscriptions(
                  new Property(prop.key, null), false));
        }
      }
    }

    boolean areAllPropertiesRequested = false;
    for (final PropertySubscriptionInfo info : propsInfo) {
      if ("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES"
          .equals(info.key)) {
        areAllPropertiesRequested = true;
      }
    }

    if (areAllPropertiesRequested && !areAllPropertiesSubscribed) {
      for (final String propKey : props.keySet()) {
        if ("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES"
            .equals(propKey)) {
          continue;
        }
        final PropertySubscriptions propSubs = props.get(propKey);
        propSubs.addSubscriber(new PropertySubscriber(subscriber,
            propsInfo.get(0).notificationPolicy,
            reply.subscriptionId));
        Log.debug(
            TAG,
            "Adding subscriber (in subscribing all properties) :" + WhisperLinkUtil.printDeviceCallback(subscriber) +
                ": prop :" + propSubs.getProperty().key + ": publisher :" + publisher
                + ": subs id :" + reply.subscriptionId
                + ": notification policy :" + ((propsInfo.get(0).notificationPolicy != null
                && propsInfo.get(0).notificationPolicy.policyType != null) ? propsInfo
                .get(0).notificationPolicy.policyType.getValue() : -1)
                + ": notification value :" + ((propsInfo.get(0).notificationPolicy != null) ?
                propsInfo.get(0).notificationPolicy.policyValue : "NOTHING_PRESENT"));
        reply.subscribedProperties.add(propSubs
            .getProperty());
      }
      reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
      reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
      return reply;
    }

    for (final PropertySubscriptionInfo info : propsInfo) {
      if (areAllPropertiesSubscribed) {
        Log.debug(TAG, "Adding property when subcribing :" + info.key);
        Property prop = new Property(info.key, null);
        props.put(prop.key, new PropertySubscriptions(prop, false));
      }

      if (!props.containsKey(info.key)) {
        Log.debug(TAG,
            "Cannot happen! Property map doesn't contain a property that needs to be subscribed :"
                + info.key);
        reply.reason = SubscriptionResultReason.PROPERTY_NOT_EXPOSED;
        continue;
      }

      final PropertySubscriptions propSubs = props.get(info.key);
      propSubs.addSubscriber(new PropertySubscriber(subscriber,
          info.notificationPolicy, reply.subscriptionId));

      Log.debug(TAG, "Adding subscriber :" + WhisperLinkUtil.printDeviceCallback(subscriber) + ": prop :"
          + info.key + ": publisher :" + publisher
          + ": subs id :" + reply.subscriptionId + ": policy :" +
          ((info.notificationPolicy != null && info.notificationPolicy.policyType != null) ?
              info.notificationPolicy.policyType.getValue() : -1) +
          ": val :" +
          ((info.notificationPolicy != null) ? info.notificationPolicy.policyValue : "NOT_PRESENT"));
      if ("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES"
          .equals(info.key)) {
        continue;
      }
      reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
      reply.subscribedProperties.add(propSubs.getProperty());
    }

    if (areAllPropertiesSubscribed) {
      reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
      reply.reason = SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE;
    } else if (reply.subscribedProperties.size() == propsInfo.size()) {
      reply.result = SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED;
    } else if (reply.subscribedProperties.size() == 0) {
      reply.result = SubscriptionResult.NO_PROPERTIES_SUBSCRIBED;

      // No point tracking this subscription
      stopTrackingExpiration(reply.subscriptionId);
    } else {
      reply.result = SubscriptionResult.FEW_PROPERTIES_SUBSCRIBED;
    }
    return reply;
  }

  /**
   * Renews subscription for given subscription id. Expiration time is set as configured.
   *
   * @param subscriptionId
   *            the subscription id
   * @return the subscription reply
   */
  public synchronized SubscriptionReply renewSubscription(String subscriptionId) {
    Log.info(TAG, "Renewing subscription :" + subscriptionId);
    // Initialize
    SubscriptionReply reply = new SubscriptionReply();
    reply.subscriptionId = subscriptionId;
    reply.expirationTimeInMillis = getExpirationTimeInMillis();

    // A cancelled or never issued id is not tracked
    if (!expirationTracker.isTracked(subscriptionId)) {
      reply.result = SubscriptionResult.NO_PROPERTIES_SUBSCRIBED;
      reply.reason = SubscriptionResultReason.INVALID_PARAMS;
      return reply;
    }

    // Set expiration time
    startTrackingExpiration(subscriptionId, reply.expirationTimeInMillis);

    reply.result = SubscriptionResult.RENEWED;
    reply.reason = SubscriptionResultReason.RENEWAL_SUCCESSFUL;
    reply.subscribedProperties = new ArrayList<Property>();
    return reply;
  }

  /**
   * A Publisher's property is changed.
   *
   * @param device whose property has changed
   * @param publisher whose property has changed
   * @param props the properties that have changed
   * @return result code
   */
  public ResultCode publisherPropertiesChanged(Device device,
      Description publisher, List<Property> props) {
    if (!WPENValidationUtil.isDeviceValid(device)
        || !WPENValidationUtil.isPublisherValid(publisher) || props == null || props.size() == 0) {
      Log.debug(TAG, "publisherPropertiesChanged: Invalid parameter(s). All Params :" +
          " Device :" + WhisperLinkUtil.printDeviceUuid(device) +
          ": Publisher :" + publisher + ": Properties :" + props);
      return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
    }

    final List<Property> extendedPropertiesChanged = new ArrayList<Property>(props.size());
    final List<Property> simplePropertiesChanged = new ArrayList<Property>(props.size());

    synchronized (this) {
      Map<String, PropertySubscriptions> subscriptions = getProperties(
          device, publisher);
      if (subscriptions == null) {
        Log.warning(TAG, "publisherPropertiesChanged: Could not get subscriptions of publisher :" +
            publisher + " from device :"
            + WhisperLinkUtil.printDeviceUuid(device));
        return ResultCode.UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED;
      }

      // All valid or all invalid.
      for (Property prop : props) {
        if (!WPENValidationUtil.isPropertyValid(prop)) {
          Log.debug(TAG, "publisherPropertiesChanged: Invalid parameter(s)." +
              " Properties :" + props);
          return ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
        }
        if (!subscriptions.containsKey(prop.key)) {
          Log.debug(TAG, "Properties are not registered :" + props + ": All props :" +
              subscriptions.keySet());
          return ResultCode.UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED;
        }
      }

      // All properties are registered. OK to update them now.
      for (Property prop : props) {
        Log.debug(TAG, "Properties change notification :" + prop.key
            + ": publisher :" + publisher);
        PropertySubscriptions propSubs = subscriptions
            .get(prop.key);
        if (propSubs == null) {
          continue;
        }
        propSubs.setValue(prop.value);
        if (propSubs.isPropertyExtended()) {
          extendedPropertiesChanged.add(prop);
        } else {
          simplePropertiesChanged.add(prop);
        }
      }
    }

    final PubSubChangeListener changeListener = listener;
    if (changeListener != null) {
      changeListener.propertiesChangedNotification(publisher, props, device);
    }
    Log.perf(TAG, "WPENCallBack_PropertiesChanged",
        "Perf Logging", Log.LogHandler.PerfIndicator.START);

    synchronized (observableLock) {
      if (extendedPropertiesChanged.size() > 0) {
        setChanged();
        notifyObservers(new PropertiesHolder(device, publisher,
            extendedPropertiesChanged, true));
      }
      if (simplePropertiesChanged.size() > 0) {
        setChanged();
        notifyObservers(new PropertiesHolder(device, publisher,
            simplePropertiesChanged, false));
      }
    }
    return ResultCode.SUCCESSFUL;
  }

  /**
   * A Publisher's property is changed.
   *
   * @param device whose property has changed
   * @param publisher whose property has changed
   * @param prop the property that has changed
   *
   * @deprecated use publisherPropertiesChanged that is batch update
   */
  @Deprecated
  public void publisherPropertyChanged(Device device, Description publisher,
      Property prop) {
    final List<Property> props = new ArrayList<Property>();
    props.add(prop);
    publisherPropertiesChanged(device, publisher, props);
  }

  /**
   * Returns all available properties for given publisher on given device.
   * Serves public facing listing method.
   *
   * @param device
   *            the device of the publisher
   * @param publisherSid
   *            the id of the service
   * @return the properties for publisher
   */
  public synchronized List<Property> getPropertiesForPublisher(
      Device device, String publisherSid) {
    final Map<Description, Map<String, PropertySubscriptions>> publishers =
        getPublisherStore(device);
    if (publishers == null) {
      return new ArrayList<Property>();
    }

    final Set<Description> descriptions = publishers.keySet();

    Description desc = null;
    if (descriptions != null && publisherSid != null) {
      for (final Description description : descriptions) {
        if (description.sid.equals(publisherSid)) {
          desc = description;
          break;
        }
      }
    } else {
      Log.info(TAG, "descriptions or serviceId is null");
      return null;
    }

    if (desc == null) {
      Log.info(TAG, "publisher is null");
      return null;
    }

    Log.info(TAG, "publisher is :" + desc);
    final Collection<PropertySubscriptions> propertiesList =
        publishers.get(desc).values();
    final List<Property> props = new ArrayList<Property>();
    for (final PropertySubscriptions pro : propertiesList) {
      if ("com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES".equals(pro.getProperty().key)) {
        continue;
      }
      Log.debug(TAG, "Adding property :" + pro.getProperty()
          + ": publisher :" + desc);
      props.add(pro.getProperty());
    }
    return props;
  }

  /**
   * Returns Map of device's UUID to device
   *
   * @return Map of device's UUID to device
   */
  public synchronized Map<String, Device> getDevicesStore() {
    return devicesStore;
  }

  /**
   * Gets the device publisher store.
   *
   * @return the device publisher store
   */
  public synchronized Map<String, Map<Description, Map<String, PropertySubscriptions>>> getDevicePublisherStore() {
    return devicePublisherStore;
  }

  /**
   * Returns the bookkeeper for all subscriptions and subscribers.
   */
  public SubsExpirationTracker getExpirationTracker() {
    return expirationTracker;
  }

  /**
 * Return the next available subscription ID in sequence.
 */
  String getNextSubscriptionId() {
    return String.valueOf(++subscriptionId);
  }

  /** Returns expiration time in milliseconds */
  long getExpirationTimeInMillis() {
    return expirationTimeInMillis;
  }

  /** Initiates expiration for a subscription. */
  void startTrackingExpiration(String subscriptionId, long expiryTimeFromNow) {
    expirationTracker.startTracking(
        subscriptionId, System.currentTimeMillis(), expiryTimeFromNow);
  }

  /** Stops expiration of a subscription  */
  public void stopTrackingExpiration(String subsId) {
    expirationTracker.stopTracking(subsId);
  }

  /**
   * Returns the list of property subscriptions for a given publisher, from a given
   * device.
   *
   * @param device whose publisher's property is required
   * @param publisher whose property is required
   * @return the properties
   */
  private synchronized Map<String, PropertySubscriptions> getProperties(Device device,
      Description publisher) {
    final Map<Description, Map<String, PropertySubscriptions>> publishers = getPublisherStore(
        device);
    if (publishers != null && publishers.containsKey(publisher)) {
      return publishers.get(publisher);
    } else {
      Log.warning(TAG, "Publisher :" + publisher + " is not tracked.");
      return null;
    }
  }

  /**
   * Returns the list of publishers for a given device.
   *
   * @param device whose publisher list is required
   * @return the publishers
   */
  private synchronized Map<Description, Map<String, PropertySubscriptions>> getPublisherStore(
      Device device) {
    if (!devicePublisherStore.containsKey(device.getUuid())) {
      Log.debug(TAG, "Device with UUID :" + device.getUuid() +
          " not present in store.");
      return null;
    }
    return devicePublisherStore.get(device.getUuid());
  }

  public void setListener(PubSubChangeListener listener) {
    this.listener = listener;
  }

  /** Updates metadata of properties. This is post push notifications. */
  public synchronized void updatePropertyMetadata(
      Description publisher, Device device,
      Map<String, List<DeviceCallback>> propsStatus, long currentTime) {
    final Map<String, PropertySubscriptions> properties = getProperties(device, publisher);
    if (properties == null) {
      Log.debug(TAG, "Could not update properties for :" +
          WhisperLinkUtil.printDeviceUuid(device) +
          ":" + publisher);
      return;
    }
    for (final String prop : propsStatus.keySet()) {
      if (properties.containsKey(prop)) {
        properties.get(prop).updatePropertyMetadata(propsStatus.get(prop), currentTime);
      } else {
        Log.debug(TAG, "Could not update properties for :" +
            WhisperLinkUtil.printDeviceUuid(device) +
            ":" + publisher + ". Prop not present :" +
            prop);
      }
    }
  }

  /** Returns the properties against which metadata can be updated by a given callback.  */
  public synchronized List<Property> getNotifiableProperties(
          Description publisher, Device device, DeviceCallback callback, List<Property> props) {
    List<Property> outputProps = new ArrayList<Property>(props.size());
    Map<String, PropertySubscriptions> properties = getProperties(device, publisher);
    if (properties == null) {
      Log.debug(TAG, "Could not update properties for :" +
              WhisperLinkUtil.printDeviceUuid(device) +
              ":" + publisher);
      return outputProps;
    }
    for (Property prop : props) {
      if (properties.containsKey(prop.key) &&
              properties.get(prop.key).confirmNotification(callback, prop.value)) {
        outputProps.add(prop);
      }
    }

    return outputProps;
  }

  @Override
  public void handleSystemTimeChange() {
    expirationTracker.handleSystemTimeChange();
  }

  interface Validator {
    boolean isCallbackValid(DeviceCallback deviceCallback);
  }
}
