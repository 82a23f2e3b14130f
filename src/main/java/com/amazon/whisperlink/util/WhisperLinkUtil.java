package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;

import java.util.Arrays;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

public class WhisperLinkUtil {
    /** The authorization level hinted by a device on the same account as this one. */
    private static final int SAME_ACCOUNT_AUTH_LEVEL = 1000;
    private static final String WPEN_ID_SEPARATOR = "_";

    private static final String DEVICE_MANAGER_SID = "amzn.dmgr";

    /**
     * Bits of Description.security beyond Security.EXTERNAL_ENCRYPTION: verified connections,
     * service-level encryption, callers signed by the platform's maker.
     */
    private static final int SECURITY_VERIFIED = 0x2;
    private static final int SECURITY_SERVICE_ENCRYPTION = 0x4;
    private static final int SECURITY_SIGNED_CALLERS = 0x8;

    /**
     * @param withRoutes true to fill in this device's current routes (one per external channel)
     */
    public static Device getLocalDevice(boolean withRoutes) {
        return PlatformCoreManager.getPlatform().getLocalDevice(withRoutes);
    }

    public static String getLocalDeviceUUID() {
        return getLocalDevice(false).getUuid();
    }

    public static boolean isLocalDevice(Device device) {
        return device != null && StringUtil.sameString(device.getUuid(), getLocalDeviceUUID());
    }

    public static WPServer createDefaultServer(WPProcessor[] processors) {
        return new WPServer(new WPServer.Args(Arrays.asList(processors)));
    }

    public static WPServer createDefaultServer(WPProcessor[] processors, int maxThreads) {
        return new WPServer(new WPServer.Args(Arrays.asList(processors)).maxWorkerThreads(maxThreads));
    }

    /**
     * @return a connected connection to the registrar of this device; the caller closes it
     */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() throws TException {
        Connection<Registrar.Iface, Registrar.Client> connection = new Connection<Registrar.Iface, Registrar.Client>(
                RegistrarService.DESCRIPTION, new Registrar.Client.Factory());
        connection.connect();
        return connection;
    }

    public static String printDeviceUuid(Device device) {
        return device == null ? "null" : device.getUuid();
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return printDeviceUuid(callback.getDevice()) + ":"
                + (callback.getCallbackService() == null ? null : callback.getCallbackService().getSid());
    }

    /**
     * @param protocolName "binary" (also for null), "compact" or "json"
     */
    public static TProtocol convertStringToProtocol(String protocolName, TTransport transport) {
        if ("compact".equalsIgnoreCase(protocolName)) {
            return new TCompactProtocol(transport);
        } else if ("json".equalsIgnoreCase(protocolName)) {
            return new TJSONProtocol(transport);
        }
        return new TBinaryProtocol(transport);
    }

    public static boolean serviceRequiresVerification(Description description) {
        return (description.security & SECURITY_VERIFIED) != 0;
    }

    public static boolean serviceRequiresEncryption(Description description) {
        return (description.security & SECURITY_SERVICE_ENCRYPTION) != 0;
    }

    public static boolean serviceRequiresAmazonSigning(Description description) {
        return (description.security & SECURITY_SIGNED_CALLERS) != 0;
    }

    /**
     * @return the lowest authentication level of a device that may call the service: 1337 (this
     *         device or one of its account) for a LOCAL service, else 0
     */
    public static Integer getLowestAuthenticationLevel(Description description) {
        return description.accessLevel == AccessLevel.LOCAL.getValue() ? 1337 : 0;
    }

    /**
     * @return the data a token for the service must carry verified ("key:value" tags separated by
     *         commas), null when there is none
     */
    public static String buildVerificationData(Description description) {
        if (serviceRequiresAmazonSigning(description)) {
            return "sid:" + description.sid + ",aa:1";
        }
        return null;
    }

    public static boolean isLocalDevice(String uuid) {
        return StringUtil.sameString(uuid, getLocalDeviceUUID());
    }

    /**
     * @return the description of the filter's service on the filter's device as this device's
     *         registrar knows it, null if it does not
     */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        for (Description description : PlatformCoreManager.getPlatform().getRegistrar()
                .getServicesByDevice(filter.device)) {
            if (StringUtil.sameString(description.getSid(), filter.sid)) {
                return description;
            }
        }
        return null;
    }

    /**
     * @return the description of this device's state provider, a service for local diagnostics
     */
    public static Description getStateProviderServiceDescription() {
        return new Description("amzn.state", "StateProvider", AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);
    }

    /**
     * @return the authorization level that this device currently holds for the device, as its
     *         internal auth service keeps it (0 when it has no record of the device)
     */
    public static int getCurrentAuthorizationLevelForDevice(Device device) {
        Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client> connection =
                new Connection<AuthDaemonInternal.Iface, AuthDaemonInternal.Client>(
                        AuthDaemonInternalService.SERVICE_DESCRIPTION,
                        new AuthDaemonInternal.Client.Factory());
        try {
            Integer level = connection.connect().getCurrentAuths().get(device.getUuid());
            return level == null ? 0 : level;
        } catch (TException e) {
            Log.warning("WhisperLinkUtil", "Could not read the authorization levels", e);
            return 0;
        } finally {
            connection.close();
        }
    }

    /**
     * @return the record of the device known to the registrar (this device for its uuid), null
     *         if unknown
     */
    public static Device getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        if (uuid.equals(getLocalDeviceUUID())) {
            return getLocalDevice(true);
        }
        for (Device device : PlatformCoreManager.getPlatform().getRegistrar().getKnownDevices(null)) {
            if (uuid.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Replaces the device of the callback by its current record, when it is known.
     */
    public static void refreshDeviceInCallback(DeviceCallback callback) {
        if (callback == null || callback.getDevice() == null) {
            return;
        }
        Device device = getDevice(callback.getDevice().getUuid());
        if (device != null) {
            callback.setDevice(device);
        }
    }

    /**
     * @return the authorization level the device hints at without authenticating: that of the
     *         same account when its account hint is this device's, else 0.
     */
    public static int getHintedAuthLevel(Device device) {
        String accountHint = device == null ? null : device.getAccountHint();
        if (StringUtil.isEmpty(accountHint)) {
            return 0;
        }
        return accountHint.equals(getLocalDevice(false).getAccountHint()) ? SAME_ACCOUNT_AUTH_LEVEL : 0;
    }

    /**
     * @return the id under which an activity publishes its properties: serviceId_activityId, or
     *         the service id alone for no activity id.
     */
    public static String getWPENId(String serviceId, String activityId) {
        return activityId == null ? serviceId : serviceId + WPEN_ID_SEPARATOR + activityId;
    }

    /**
     * The inverse of {@link #getWPENId(String, String)}: the activity id follows the last
     * separator.
     */
    public static BasicActivityKey getActivityKeyFromWPENId(String wpenId) {
        if (wpenId == null) {
            return null;
        }
        int separator = wpenId.lastIndexOf(WPEN_ID_SEPARATOR);
        if (separator < 0) {
            return new BasicActivityKey(wpenId, null);
        }
        return new BasicActivityKey(wpenId.substring(0, separator), wpenId.substring(separator + 1));
    }

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "null" : "[uuid=" + device.getUuid() + ", name=" + device.getFriendlyName() + "]";
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return "[device=" + getFormattedDeviceUuid(callback.getDevice()) + ", sid="
                + (callback.getCallbackService() == null ? null : callback.getCallbackService().getSid()) + "]";
    }

    /**
     * @return the description of the device manager, the service through which devices that find
     *         each other exchange their services
     */
    public static Description getDeviceManagerServiceDescription() {
        return new Description(DEVICE_MANAGER_SID, "DeviceManager", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    public static boolean isDeviceManagerService(Description description) {
        return description != null && DEVICE_MANAGER_SID.equals(description.getSid());
    }
}
