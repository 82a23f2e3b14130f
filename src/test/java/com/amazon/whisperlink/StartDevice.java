package com.amazon.whisperlink;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts this process as a device, the host's part done under Robolectric: takes the application
 * Context, starts the platform (its "inet" route on this machine's loopback), prints the device's
 * uuid and routes, runs each Runnable class named as an argument, and serves until standard input
 * closes. Each process has its own storage, so its own uuid and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDevice {
    private static final String RUN = "whisperlink.run";

    public static void main(String[] args) {
        System.setProperty(RUN, String.join(",", args));
        System.exit(JUnitCore.runClasses(StartDevice.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void device() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(PlatformCoreManager.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PlatformCoreManager.SETTING_INET_ADDRESS, "127.0.0.1").commit();
        PlatformCoreManager.start(context);
        Device device = WhisperLinkUtil.getLocalDevice(true);
        System.out.println("uuid " + device.getUuid());
        for (Map.Entry<String, Route> route : device.getRoutes().entrySet()) {
            System.out.println("route " + route.getKey() + " " + route.getValue().getIpv4() + " "
                    + route.getValue().getUnsecurePort() + " " + route.getValue().getSecurePort());
        }
        for (String name : System.getProperty(RUN, "").split(",")) {
            if (!name.isEmpty()) {
                ((Runnable) Class.forName(name).getDeclaredConstructor().newInstance()).run();
            }
        }
        while (System.in.read() >= 0) {
        }
        PlatformCoreManager.stop();
    }
}
