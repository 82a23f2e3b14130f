package com.amazon.whisperplay.hosting;

/**
 * The service to host: its id (none for a callback), whether other devices may find it, and its
 * optional application data and version.
 */
public class ServiceDescription {
    public String serviceIdentifier;
    public boolean isAdvertised;
    public String applicationData;
    public Short version;
}
