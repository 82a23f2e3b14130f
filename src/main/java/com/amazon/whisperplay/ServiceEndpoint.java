package com.amazon.whisperplay;

/**
 * One service on one device, as found by discovery or returned by hosting.
 */
public interface ServiceEndpoint {

    /** @return the uuid of the device that hosts the service */
    String getUuid();

    /** @return the friendly name of the device that hosts the service */
    String getFriendlyName();

    /** @return the service id */
    String getServiceId();

    int getAccessLevel();

    short getVersion();

    /** @return the application data of the service, or null */
    String getApplicationData();
}
