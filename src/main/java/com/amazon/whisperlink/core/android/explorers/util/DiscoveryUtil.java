package com.amazon.whisperlink.core.android.explorers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryUtil {
    private static final String TAG = "DiscoveryUtil";

    /**
     * This method does the actual exchange of DeviceServices.
     * @param routeType the route type that will be used for connecting to the remote device
     * @param route the route used for creating a temporary device and connecting to the
     *              remote device.
     * @param explorer the Explorer performing the discovery
     * @return true on successful exchange otherwise false is returned.
     */
    public static boolean exchangeServices(final String routeType,
                                           final Route route,
                                           Explorer explorer) {
        final Device device = new Device();
        device.setFriendlyName("remoteDevice");
        device.putToRoutes(routeType, route);
        return exchangeServices(routeType, device, explorer);
    }

    /**
     * This method does the actual exchange of DeviceServices.
     * @param routeType the route type that will be used for connecting to the remote device
     * @param route the route used for creating a temporary device and connecting to the
     *              remote device.
     * @param explorer the Explorer performing the discovery
     * @return null on exchange failure or the DeviceServices obtained on a successful exchange
     */
    public static DeviceServices exchangeServicesAndGetUuid(final String routeType,
                                                            final Route route,
                                                            Explorer explorer) {
        final Device device = new Device();
        device.setFriendlyName("remoteDevice");
        device.putToRoutes(routeType, route);
        return exchangeServicesAndGetDeviceServices(routeType, device, explorer);
    }

    /**
     * This method does the actual exchange of DeviceServices.
     * @param routeType the route type that will be used for connecting to the remote device
     * @param device the temporary device used for connecting to the remote device
     * @param explorer the Explorer performing the discovery
     * @return null on exchange failure or the DeviceServices obtained on a successful exchange
     */
    public static DeviceServices exchangeServicesAndGetDeviceServices(String routeType,
                                                                      Device device,
                                                                      Explorer explorer) {
        final String identifier = explorer.getExplorerIdentifier();
        Log.perf(TAG, "ExchangeServices_" + identifier, "Perf Logging", Log.LogHandler.PerfIndicator.START);
        Connection connection = null;
        Description descr = WhisperLinkUtil.getDeviceManagerServiceDescription();
        try {
            connection = new Connection<>(device, descr, new DeviceManager.Client.Factory());
            DeviceManager.Iface iface = (DeviceManager.Iface) connection.connect();
            DeviceServices deviceServer = new DeviceServices(WhisperLinkUtil.getLocalDevice(false),
                    PlatformCoreManager.getPlatform().getRegistrar().getLocalRegisteredServices());
            DeviceServices deviceClient = iface.exchangeDeviceServices(deviceServer, identifier);
            if (deviceClient != null) {
                deviceClient.getDevice().routes = null;
                deviceClient.getDevice().putToRoutes(routeType, device.routes.get(routeType));
                return deviceClient;
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed to obtain device information for :" + device + ". Adding" +
                    " to failed devices list", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
            Log.perf(TAG, "ExchangeServices_" + identifier, "Perf Logging", Log.LogHandler.PerfIndicator.END);

        }
        return null;
    }

    /**
     * This method does the actual exchange of DeviceServices.
     * @param routeType the route type that will be used for connecting to the remote device
     * @param device the temporary device used for connecting to the remote device
     * @param explorer the Explorer performing the discovery
     * @return true on successful exchange otherwise false is returned
     */
    public static boolean exchangeServices(String routeType, Device device, Explorer explorer) {
        return exchangeServicesAndGetDeviceServices(routeType, device, explorer) != null;
    }

    /**
     * Notifies the provider about the services in toRemove that are not in toAdd as lost,
     * and about every service in toAdd as found.
     * @param provider provider to be notified about the changes
     * @param explorer explorer which discovered the services
     * @param otherDevice remote device which contains the provided set of services
     * @param toRemove list of services currently known for otherDevice. serviceLost()
     *                 will be called on those not contained in toAdd
     * @param toAdd    list of services which are provided by otherDevice. serviceFound()
     *                 will be called on this list
     */
    public static void diffServices(DescriptionProvider provider,
                                    Explorer explorer,
                                    Device otherDevice,
                                    List<Description> toRemove,
                                    List<Description> toAdd) {
        if (toRemove != null && !toRemove.isEmpty()) {
            Set<Description> sd = new HashSet<Description>();
            sd.addAll(toRemove);
            if (toAdd != null && !toAdd.isEmpty()) {
                sd.removeAll(toAdd);
            }
            Log.debug(TAG, "toRemove size=" + sd.size());
            for (Description desc : sd) {
                provider.serviceLost(explorer, desc, otherDevice);
            }
        }

        if (toAdd != null && !toAdd.isEmpty()) {
            for (Description desc : toAdd) {
                provider.serviceFound(explorer, desc, otherDevice);
            }
        }
    }

    // Reports every known remote device that has a route for this explorer as lost.
    public static void disableDiscoveredDevices(Explorer explorer,
                                                DescriptionProvider provider,
                                                Registrar.Iface registrar) {
        List<Device> knownDevices = null;
        try {
            knownDevices = registrar.getKnownDevices(null);
        } catch (Exception e) {
            Log.error(TAG, "Exception when getting known devices from registrar", e);
        }

        if (knownDevices == null || knownDevices.isEmpty()) {
            Log.debug(TAG, "No known devices present. Not handling devices lost.");
            return;
        }

        for (Device device: knownDevices) {
            if (!WhisperLinkUtil.isLocalDevice(device)) {
                if (hasSpecificRoute(device, explorer.getExplorerIdentifier())) {
                    provider.deviceLost(explorer, device);
                }
            }
        }
    }

    private static boolean hasSpecificRoute(Device device, String explorerIdentifier) {
        if ("mdns".equals(explorerIdentifier)) {
            return hasInetRoute(device);
        } else if ("tcomm".equals(explorerIdentifier)) {
            return hasTCommRoute(device);
        }
        return false;
    }

    public static boolean hasInetRoute(Device device) {
        return (device != null)
                && (device.getRoutes() != null)
                && (device.getRoutes().containsKey("inet"));
    }

    public static boolean hasTCommRoute(Device device) {
        return (device != null)
                && (device.getRoutes() != null)
                && (device.getRoutes().containsKey("cloud"))
                && (!StringUtil.isEmpty(device.getRoutes().get("cloud").getUri()));
    }

    /**
     * @return true if WIFI or Ethernet is the active network.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) {
            Log.error(TAG, "isWifiOrEthernetConnected: returning false: No connectivity manager found");
            return false;
        }
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        if (ni == null) {
            Log.debug(TAG, "isWifiOrEthernetConnected: returning false: No active network");
            return false;
        }
        int connType = ni.getType();
        Log.debug(TAG, "isWifiOrEthernetConnected: current active network: " + connType + " " + ni.getTypeName());
        return (connType == ConnectivityManager.TYPE_WIFI || connType == ConnectivityManager.TYPE_ETHERNET);
    }
}
