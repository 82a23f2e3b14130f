package com.amazon.whisperlink.platform.listener;

/** Told by the platform when the device's clock is set. */
public interface TimeChangeEventListener {
    void handleSystemTimeChange();
}
