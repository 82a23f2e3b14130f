package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;

/**
 * Where subscribers fetch the data of extended properties.
 */
public final class DataTransferUtil {

    private DataTransferUtil() {
    }

    /**
     * @param publisher a service of this device publishing extended properties
     * @return the publisher's service on this device, which exports its data; null for no
     *         publisher.
     */
    public static DeviceCallback getDataExporterFor(Description publisher) {
        if (publisher == null) {
            return null;
        }
        DeviceCallback exporter = new DeviceCallback();
        exporter.setDevice(WhisperLinkUtil.getLocalDevice(true));
        exporter.callbackService = publisher;
        return exporter;
    }
}
