package com.amazon.whisperlink.platform.listener;

/** Told by the platform when the device goes to sleep (screen off) and wakes up (screen on). */
public interface DeviceStateListener {
    void onSleep();

    void onWakeUp();
}
