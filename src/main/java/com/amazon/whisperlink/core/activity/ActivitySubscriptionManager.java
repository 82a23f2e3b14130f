/*
 * Tracks remote callbacks that subscribe to activity changes on this device and pushes each change
 * to them over the network. Two observers drive it: one on the activity store turns add, remove,
 * access-level and device-list notifications into calls here, and one on the pub-sub tracker turns
 * property updates into calls here. Every change is fanned out to each subscriber under a shared
 * lock, filtered by expiry, authorization and visibility, and then queued on a worker pool that
 * opens the callback connection. Subscriptions carry numeric string ids and ten-minute leases that
 * subscribe and renew restart. Sleep and wake-up events widen the expiry check for a while after
 * waking.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.eventnotifier.PropertiesHolder;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.listener.DeviceStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.DataTransferUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WPENValidationUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;

/**
 * The listener interfaces are served by onSleep, onWakeUp and handleSystemTimeChange further down.
 */
public class ActivitySubscriptionManager implements DeviceStateListener, TimeChangeEventListener {
   private static final String TAG = "ActivitySubsManager";
   /**
    * Ten minutes. It is the lease length returned by subscribe and renew, and also the delay
    * before the wake-up grace period is cleared.
    */
   private static final long DEFAULT_EXPIRATION_TIME_IN_MILLIS = 600000L;
   /**
    * Size of the worker pool that start creates to send callbacks.
    */
   private static final int NUM_WORKER_THREADS = 10;
   /**
    * Thirty seconds allowed for each callback connection attempt.
    */
   private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
   /**
    * This value and the next one are the two timeouts that stop passes to the pool's shutDown.
    */
   private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
   private static final int WORKER_TOTAL_TIMEOUT = 5000;
   /**
    * Static, so ids keep counting across every manager in the process. The first id issued is "1",
    * the next new subscriber gets "2", and so on.
    */
   private static int subscriptionIdx = 0;
   /**
    * Guards the subscriber list, the sleep time, the grace value written in onWakeUp and the
    * resetter timer.
    */
   private final Object subscribersLock = new Object();
   /**
    * Null until the first wake-up. After that it holds the timer whose single task clears the
    * grace period.
    */
   private Timer waitTimeResetter = null;
   /**
    * Holds at most one entry per device uuid and callback service sid pair, because
    * subscribeToChanges reuses an existing entry for the same pair.
    */
   private final List<SubscriberHolder> subscribers;
   /**
    * Set by onSleep; stays 0 if no sleep has been seen.
    */
   private long lastSleptTime = 0L;
   /**
    * Extra slack passed to isExpired. It is 0 except during the ten minutes after a wake-up.
    */
   private long waitTimeForSubsExpiration = 0L;
   /**
    * Keyed by subscription id; subscribe, renew and cancel start and stop entries here.
    */
   private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();
   private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);
   private final ActivityStoreObserver activityStoreObserver;
   private final WPENObserver wpenObserver = new WPENObserver(this);

   /**
    * The list is created before either observer is registered, so a notification that arrives
    * right away already finds the list in place. Both observers are attached here rather than in
    * start, so notifications can arrive before the pool is initialized.
    */
   public ActivitySubscriptionManager() {
      this.subscribers = new ArrayList<>();
      PubSubTracker.getSingletonInstance().addObserver(this.wpenObserver);
      this.activityStoreObserver = new ActivityStoreObserver(this);
      ActivityStore.getSingletonInstance().addObserver(this.activityStoreObserver);
   }

   /**
    * Only initializes the worker pool; observer registration already happened in the constructor.
    */
   public void start() {
      this.notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
   }

   /**
    * Shuts the pool down first, then detaches both observers from their singletons.
    */
   public void stop() {
      this.notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
      PubSubTracker.getSingletonInstance().deleteObserver(this.wpenObserver);
      ActivityStore.getSingletonInstance().deleteObserver(this.activityStoreObserver);
   }

   /**
    * Rejects a callback that lacks a device or service, a service without a sid, or an
    * unauthorized device, each with a TException. A repeat request from the same device and
    * service pair gets its old id back and a fresh ten-minute lease. For example, the first
    * subscriber receives "1", a second distinct subscriber receives "2", and the first one
    * subscribing again receives "1" again.
    */
   public ActivityProviderSubscription subscribeToChanges(DeviceCallback subscriber) throws TException {
      Log.debug(TAG, "Request for subscription, id=" + WhisperLinkUtil.printDeviceCallback(subscriber));
      if (!WPENValidationUtil.isCallbackValid(subscriber)) {
         throw new TException("DeviceCallback object should contain both device and service :" + WhisperLinkUtil.printDeviceCallback(subscriber));
      } else {
         String callbackSvcUuid = subscriber.getCallbackService().getSid();
         if (StringUtil.isEmpty(callbackSvcUuid)) {
            throw new TException("DeviceCallback object should contain service with a service id:" + WhisperLinkUtil.printDeviceCallback(subscriber));
         } else {
            String callbackDeviceUuid = subscriber.getDevice().getUuid();
            Device knownDevice = WhisperLinkUtil.getDevice(callbackDeviceUuid);
            // Authorization prefers the locally known record for the device uuid and falls back to
            // the device object the caller sent when the uuid is not known.
            if (!ActivityUtil.isDeviceAuthorized(knownDevice == null ? subscriber.getDevice() : knownDevice)) {
               throw new TException("Device not authorized: " + WhisperLinkUtil.getFormattedDeviceCallback(subscriber));
            } else {
               String subscriptionId;
               // The lookup and the insert share one lock, so two concurrent requests from the
               // same pair cannot both add a holder.
               synchronized(this.subscribersLock) {
                  SubscriberHolder subscriberHolder = this.getExistingSubscription(callbackDeviceUuid, callbackSvcUuid);
                  if (subscriberHolder != null) {
                     subscriptionId = subscriberHolder.getSubscriptionId();
                  } else {
                     ++subscriptionIdx;
                     subscriptionId = String.valueOf(subscriptionIdx);
                     this.subscribers.add(new SubscriberHolder(subscriber, subscriptionId));
                  }
               }

               // Called outside the lock, and for both new and reused ids, so the lease always
               // restarts from now.
               this.expirationTracker.startTracking(subscriptionId, System.currentTimeMillis(), DEFAULT_EXPIRATION_TIME_IN_MILLIS);
               ActivityProviderSubscription activityProviderSubscription = new ActivityProviderSubscription();
               activityProviderSubscription.subscriptionId = subscriptionId;
               activityProviderSubscription.publisher = WhisperLinkUtil.getLocalDevice(true);
               activityProviderSubscription.expirationTimeInMillis = DEFAULT_EXPIRATION_TIME_IN_MILLIS;
               return activityProviderSubscription;
            }
         }
      }
   }

   /**
    * Renews only while the subscriber's device is still locally known and authorized. If the id is
    * found but its device is unknown or unauthorized, the holder is dropped, tracking stops and
    * null is returned. Unlike subscribe, there is no fallback to the device object the caller
    * sent. When the id is not in the list at all, the loop ends and the tracker check below
    * decides the result.
    */
   public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException {
      Log.info(TAG, "Request for renewing the subscription, id=" + subscriptionId);
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            // Called on the supplied id, so a null id throws NullPointerException here.
            if (subscriptionId.equals(subscriberHolder.getSubscriptionId())) {
               String callbackDeviceUuid = subscriberHolder.getDeviceCallback().getDevice().getUuid();
               Device knownDevice = WhisperLinkUtil.getDevice(callbackDeviceUuid);
               if (knownDevice != null && ActivityUtil.isDeviceAuthorized(knownDevice)) {
                  // Leaves the loop with the holder kept, so the code after the lock restarts the
                  // lease.
                  break;
               }

               Log.info(TAG, "renewSubscription: Removing " + WhisperLinkUtil.getFormattedDeviceCallback(subscriberHolder.getDeviceCallback()) + " from tracked list as device becomes null or no longer authorize");
               this.expirationTracker.stopTracking(subscriptionId);
               iterator.remove();
               return null;
            }
         }
      }

      // A cancelled or never issued id is not tracked
      if (!this.expirationTracker.isTracked(subscriptionId)) {
         return null;
      }
      // Restarts the lease from the current time; it does not extend the old expiry.
      this.expirationTracker.startTracking(subscriptionId, System.currentTimeMillis(), DEFAULT_EXPIRATION_TIME_IN_MILLIS);
      ActivityProviderSubscription activityProviderSubscription = new ActivityProviderSubscription();
      activityProviderSubscription.subscriptionId = subscriptionId;
      activityProviderSubscription.publisher = WhisperLinkUtil.getLocalDevice(true);
      activityProviderSubscription.expirationTimeInMillis = DEFAULT_EXPIRATION_TIME_IN_MILLIS;
      return activityProviderSubscription;
   }

   /**
    * A null or empty id is silently ignored. Tracking stops before the list scan, and every holder
    * with the id is removed, which is at most one given how ids are issued.
    */
   public void cancelSubscription(String subscriptionId) throws TException {
      Log.debug(TAG, "Request for cancelling subscription, id=" + subscriptionId);
      if (!StringUtil.isEmpty(subscriptionId)) {
         this.expirationTracker.stopTracking(subscriptionId);
         synchronized(this.subscribersLock) {
            Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

            while(iterator.hasNext()) {
               SubscriberHolder subscriberHolder = iterator.next();
               if (subscriptionId.equals(subscriberHolder.getSubscriptionId())) {
                  Log.debug(TAG, "Removing " + WhisperLinkUtil.printDeviceCallback(subscriberHolder.getDeviceCallback()) + " from tracked list");
                  iterator.remove();
               }
            }

         }
      }
   }

   /**
    * Picks the callback variant from two inputs: whether the update is extended and whether
    * exactly one property changed. For example, an extended update with three properties maps to
    * EXTENDED_PROPERTIES_UPDATED, and a plain update with one property maps to PROPERTY_UPDATED.
    * The data exporter is resolved once, before the loop, and only for extended updates.
    */
   public void propertiesChanged(Device provider, BasicActivityKey key, List<Property> observedProperties, boolean isExtended, Description publisherDescription) {
      DeviceCallback exporterDeviceCallback = isExtended ? DataTransferUtil.getDataExporterFor(publisherDescription) : null;
      synchronized(this.subscribersLock) {
         Log.perf(TAG, "Activity_PropertiesUpdated_E2E", "Perf Logging", Log.LogHandler.PerfIndicator.START);
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            MethodToInvoke methodToInvoke;
            if (isExtended) {
               // Single-property variants later read properties.get(0). An empty list would fall
               // into the plural variants, but WPENObserver never forwards an empty list.
               if (observedProperties.size() == 1) {
                  methodToInvoke = MethodToInvoke.EXTENDED_PROPERTY_UPDATED;
               } else {
                  methodToInvoke = MethodToInvoke.EXTENDED_PROPERTIES_UPDATED;
               }
            } else if (observedProperties.size() == 1) {
               methodToInvoke = MethodToInvoke.PROPERTY_UPDATED;
            } else {
               methodToInvoke = MethodToInvoke.PROPERTIES_UPDATED;
            }

            // Only checks and enqueues a task, so the lock is not held during network calls.
            this.updateSubscriber(methodToInvoke, subscriberHolder, provider, key, null, null, null, null, observedProperties, exporterDeviceCallback);
         }

      }
   }

   /**
    * Notifies every subscriber; the per-subscriber filters run inside updateSubscriber.
    */
   public void activityAdded(Device provider, WPActivity activity) {
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            this.updateSubscriber(MethodToInvoke.ACTIVITY_ADDED, subscriberHolder, provider, activity.getKey(), activity, null, null, null, null, null);
         }

      }
   }

   /**
    * Carries only the key, because the activity itself has already been removed.
    */
   public void activityRemoved(Device provider, BasicActivityKey activityKey) {
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            this.updateSubscriber(MethodToInvoke.ACTIVITY_REMOVED, subscriberHolder, provider, activityKey, null, null, null, null, null, null);
         }

      }
   }

   /**
    * The modifier is the device that requested the change and is passed through to subscribers.
    */
   public void activityAccessLevelChanged(Device provider, BasicActivityKey key, ActivityAccessLevel newLevel, Device modifier) {
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            this.updateSubscriber(MethodToInvoke.ACCESS_LEVEL_CHANGED, subscriberHolder, provider, key, null, newLevel, modifier, null, null, null);
         }

      }
   }

   /**
    * Sends the new list of devices involved with the activity to each subscriber.
    */
   public void activityDevicesModified(Device provider, BasicActivityKey key, List<Device> devices) {
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            this.updateSubscriber(MethodToInvoke.DEVICES_MODIFIED, subscriberHolder, provider, key, null, null, null, devices, null, null);
         }

      }
   }

   /**
    * Matches on both the device uuid and the callback service sid. Java monitors are reentrant, so
    * calling this while subscribeToChanges already holds the lock does not block.
    */
   private SubscriberHolder getExistingSubscription(String callbackDeviceUuid, String callbackSvcUuid) {
      synchronized(this.subscribersLock) {
         Iterator<SubscriberHolder> iterator = this.subscribers.iterator();

         while(iterator.hasNext()) {
            SubscriberHolder subscriberHolder = iterator.next();
            DeviceCallback deviceCallback = subscriberHolder.getDeviceCallback();
            if (callbackDeviceUuid.equals(deviceCallback.getDevice().getUuid()) && callbackSvcUuid.equals(deviceCallback.getCallbackService().getSid())) {
               return subscriberHolder;
            }
         }

         return null;
      }
   }

   /**
    * Applies three filters in order: lease expiry (with the wake-up grace), device authorization,
    * and activity visibility for that subscriber. A notice that fails any filter is logged and
    * dropped. A notice that passes is queued on the pool, so the slow connect and remote call run
    * off the caller's thread. Arguments that do not apply to the chosen method arrive as null.
    */
   private void updateSubscriber(final MethodToInvoke methodToInvoke, final SubscriberHolder holder, final Device sourceDevice, final BasicActivityKey activityKey, final WPActivity activity, final ActivityAccessLevel newAccessLevel, final Device changeRequester, List<Device> devicesModified, List<Property> properties, DeviceCallback dataSource) {
      if (this.expirationTracker.isExpired(holder.getSubscriptionId(), System.currentTimeMillis(), this.waitTimeForSubsExpiration)) {
         Log.error(TAG, "Subscription expired for :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ". Skipping " + methodToInvoke + " update.");
      } else {
         String callbackDeviceUuid = holder.getDeviceCallback().getDevice().getUuid();
         Device knownDevice = WhisperLinkUtil.getDevice(callbackDeviceUuid);
         // Uses the same known-device-else-supplied-device rule as subscribeToChanges.
         if (!ActivityUtil.isDeviceAuthorized(knownDevice == null ? holder.getDeviceCallback().getDevice() : knownDevice)) {
            Log.error(TAG, "Activity :" + activityKey + ": not authorized for :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ". Skipping " + methodToInvoke + " update.");
         } else if (!ActivityStore.getSingletonInstance().isActivityVisible(holder.getDeviceCallback().getDevice(), sourceDevice, activityKey)) {
            Log.error(TAG, "Activity :" + activityKey + ": not visible for :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ". Skipping " + methodToInvoke + " update.");
         } else {
            this.notificationWorkerPool.execute(new TaskExecutor.Task() {
               protected void doRun() {
                  // Refreshes the callback's device details before each connection attempt.
                  WhisperLinkUtil.refreshDeviceInCallback(holder.getDeviceCallback());
                  Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> connection = new Connection<>(holder.getDeviceCallback(), new ActivityProviderCallback.Client.Factory());

                  try {
                     ActivityProviderCallback.Iface client = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                     Log.debug(TAG, "Informing subscriber :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ": for :" + methodToInvoke);
                     // Each case calls the matching remote method; only the cases shown in the
                     // switch are handled.
                     switch (methodToInvoke) {
                        case ACTIVITY_ADDED:
                           Log.debug(TAG, "Activity added callback :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ": activity key :" + activityKey);
                           client.activityAdded(sourceDevice, activity);
                           break;
                        case ACTIVITY_REMOVED:
                           Log.debug(TAG, "Activity removed callback :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ": activity key :" + activityKey);
                           client.activityRemoved(sourceDevice, activityKey);
                           break;
                        case PROPERTY_UPDATED:
                           client.propertyChanged(sourceDevice, activityKey, properties.get(0));
                           break;
                        case PROPERTIES_UPDATED:
                           client.propertiesChanged(sourceDevice, activityKey, properties);
                           break;
                        case EXTENDED_PROPERTY_UPDATED:
                           client.extendedPropertyChanged(sourceDevice, activityKey, properties.get(0), dataSource);
                           break;
                        case EXTENDED_PROPERTIES_UPDATED:
                           client.extendedPropertiesChanged(sourceDevice, activityKey, properties, dataSource);
                           break;
                        case ACCESS_LEVEL_CHANGED:
                           Log.debug(TAG, "Activity access level changed callback :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ": activity key :" + activityKey + ": changed level :" + newAccessLevel + ": requested by :" + changeRequester);
                           client.activityAccessLevelChanged(sourceDevice, activityKey, newAccessLevel, changeRequester);
                           break;
                        case DEVICES_MODIFIED:
                           client.activityDevicesModified(sourceDevice, activityKey, devicesModified);
                     }
                  } catch (WPTException e) {
                     Log.error(TAG, "Could not connect to ActivityProviderCallback for callback :" + methodToInvoke + ":" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()) + ", reason=" + e.getType());
                  } catch (Exception e) {
                     Log.error(TAG, "Exception when connecting to the call back :" + methodToInvoke + ":" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()));
                  } finally {
                     // Runs on success and on failure, so every connection is released.
                     connection.close();
                  }

               }
            });
         }
      }
   }

   /**
    * Cancels any pending reset so the grace period is not cleared while the device sleeps.
    */
   public void onSleep() {
      synchronized(this.subscribersLock) {
         this.lastSleptTime = System.currentTimeMillis();
         if (this.waitTimeResetter != null) {
            this.waitTimeResetter.cancel();
         }

      }
   }

   /**
    * Grace equals the sleep duration plus ten minutes. For example, sleeping at 1,000,000 ms and
    * waking at 1,300,000 ms gives 300,000 + 600,000 = 900,000 ms, and the value returns to 0 after
    * 600,000 ms. If no onSleep came first, lastSleptTime is 0 and the grace becomes the current
    * epoch time plus ten minutes.
    */
   public void onWakeUp() {
      Log.debug(TAG, "onWakeUp : lastSlept time :" + this.lastSleptTime);
      synchronized(this.subscribersLock) {
         // Extend the expiration grace period by the time spent asleep; it is reset after the default expiration time.
         this.waitTimeForSubsExpiration = System.currentTimeMillis() - this.lastSleptTime + DEFAULT_EXPIRATION_TIME_IN_MILLIS;
         // Clears the grace when the timer fires.
         TimerTask waitTimeResetterTask = new TimerTask() {
            public void run() {
               Log.debug(TAG, "Resetting wait time for subscription expiration to " + 0);
               ActivitySubscriptionManager.this.waitTimeForSubsExpiration = 0L;
            }
         };
         // Only the latest wake-up's reset stays scheduled. A cancelled Timer cannot schedule
         // again, so a new one is created each time.
         if (this.waitTimeResetter != null) {
            this.waitTimeResetter.cancel();
         }

         this.waitTimeResetter = new Timer();
         this.waitTimeResetter.schedule(waitTimeResetterTask, DEFAULT_EXPIRATION_TIME_IN_MILLIS);
      }
   }

   /**
    * Passed straight to the tracker, which owns the lease times.
    */
   public void handleSystemTimeChange() {
      this.expirationTracker.handleSystemTimeChange();
   }

   /**
    * Translates activity store notifications into the manager's fan-out calls. Each notification
    * type carries a different payload: a WPActivity for add and devices-modified, a
    * BasicActivityKey for remove, and an ActivityStore.ActivityHolder for access-level changes.
    * Notification types the switch does not name are ignored.
    */
   private static class ActivityStoreObserver implements Observer {
      private final ActivitySubscriptionManager activitySubscriptionManager;

      public ActivityStoreObserver(ActivitySubscriptionManager activitySubscriptionManager) {
         this.activitySubscriptionManager = activitySubscriptionManager;
      }

      public void update(Observable o, Object data) {
         Log.debug(TAG, "Activity Store observer update : Data :" + data);
         // Any data that is not an ActivityNotification throws ClassCastException here.
         ActivityNotification notification = (ActivityNotification)data;
         switch (notification.getNotificationType()) {
            case ACTIVITY_ADDED:
               this.activitySubscriptionManager.activityAdded(notification.getSourceDevice(), (WPActivity)notification.getPayload());
               break;
            case ACTIVITY_REMOVED:
               this.activitySubscriptionManager.activityRemoved(notification.getSourceDevice(), (BasicActivityKey)notification.getPayload());
               break;
            case ACCESS_LEVEL_CHANGED:
               ActivityStore.ActivityHolder accessLevelModifiedActivity = (ActivityStore.ActivityHolder)notification.getPayload();
               // The new level is read from the activity's current accessLevel field, and the
               // requester comes from the holder.
               this.activitySubscriptionManager.activityAccessLevelChanged(notification.getSourceDevice(), accessLevelModifiedActivity.getActivity().key, accessLevelModifiedActivity.getActivity().accessLevel, accessLevelModifiedActivity.getAccessLevelModifier());
               break;
            case DEVICES_INVOLVED_MODIFIED:
               WPActivity devicesModifiedActivity = (WPActivity)notification.getPayload();
               this.activitySubscriptionManager.activityDevicesModified(notification.getSourceDevice(), devicesModifiedActivity.key, devicesModifiedActivity.devicesInvolved);
         }

      }
   }

   /**
    * Forwards property updates from the pub-sub tracker, but only for publishers that map to an
    * activity in the store.
    */
   private static class WPENObserver implements Observer {
      private final ActivitySubscriptionManager activitySubscriptionManager;

      public WPENObserver(ActivitySubscriptionManager activitySubscriptionManager) {
         this.activitySubscriptionManager = activitySubscriptionManager;
      }

      public void update(Observable o, Object data) {
         PropertiesHolder propertiesHolder = (PropertiesHolder)data;
         // Looks up the activity by the source device and the publisher's service sid. Null means
         // no matching activity.
         BasicActivityKey key = ActivityStore.getSingletonInstance().getActivityKeyFromWPENId(propertiesHolder.getSourceDevice(), propertiesHolder.getPublisher().sid);
         Log.debug(TAG, "Property update in observer : Data :" + data + ": Key from Activity Store :" + key);
         // Forwards only when there is at least one property and a key was found. Otherwise the
         // log names whichever reason applies, checking the missing key first.
         if (propertiesHolder.getProperties() != null && propertiesHolder.getProperties().size() != 0 && key != null) {
            this.activitySubscriptionManager.propertiesChanged(propertiesHolder.getSourceDevice(), key, propertiesHolder.getProperties(), propertiesHolder.isExtended(), propertiesHolder.getPublisher());
         } else {
            Log.error(TAG, key == null ? "Activity is not present in activity store for :" + propertiesHolder.getPublisher().sid : "Observed Properties are not present.");
         }
      }
   }

   /**
    * Immutable pairing of a subscriber's callback with the id issued for it.
    */
   private static class SubscriberHolder {
      private final DeviceCallback deviceCallback;
      private final String subscriptionId;

      public SubscriberHolder(DeviceCallback deviceCallback, String subscriptionId) {
         this.deviceCallback = deviceCallback;
         this.subscriptionId = subscriptionId;
      }

      public DeviceCallback getDeviceCallback() {
         return this.deviceCallback;
      }

      public String getSubscriptionId() {
         return this.subscriptionId;
      }
   }

   /**
    * Selects which remote callback method a queued task calls.
    */
   private static enum MethodToInvoke {
      ACTIVITY_ADDED("ActivityAdded"),
      ACTIVITY_REMOVED("ActivityRemoved"),
      PROPERTY_UPDATED("PropertyUpdated"),
      PROPERTIES_UPDATED("PropertiesUpdated"),
      EXTENDED_PROPERTY_UPDATED("ExtendedPropertyUpdated"),
      EXTENDED_PROPERTIES_UPDATED("ExtendedPropertiesUpdated"),
      ACCESS_LEVEL_CHANGED("AccessLevelChanged"),
      DEVICES_MODIFIED("DevicesModified");

      private String name;

      private MethodToInvoke(String name) {
         this.name = name;
      }

      /**
       * Gives the readable label used in log lines, for example "Skipping ActivityAdded update".
       */
      public String toString() {
         return this.name;
      }
   }
}
