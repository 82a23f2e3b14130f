/*
 * Serves the DeviceManager thrift interface on this device as a system service that processes its
 * own calls. exchangeDeviceServices answers a remote device's exchange with the local device and
 * its public services. It takes those services from the registrar's DiscoveryStore at the time of
 * each call.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;

import org.apache.thrift.TProcessor;

/**
 * The device manager of this device: answers a device that found it with this device and its
 * public services.
 */
public class DeviceManagerService extends DefaultSystemService implements DeviceManager.Iface {
    private static final String TAG = "DeviceManagerService";

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getDeviceManagerServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        return new DeviceManager.Processor<DeviceManager.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId) {
        Log.debug(TAG, "Exchange with " + WhisperLinkUtil.printDeviceUuid(deviceServices.getDevice())
                + " found by " + explorerId);
        DiscoveryStore store = PlatformCoreManager.getPlatform().getRegistrar().getDiscoveryStore();
        // The store returns a Collection while DeviceServices takes a List, hence the copy. Public
        // means registered with access level ALL.
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false),
                new ArrayList<Description>(store.getPublicServicesOnLocalDevice()));
    }
}
