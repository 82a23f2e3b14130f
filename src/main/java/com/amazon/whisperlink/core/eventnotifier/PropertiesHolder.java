package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the Properties , device from which the properties came & the publisher to whom
 * they are delivered to.
 */
public class PropertiesHolder {

    private Device device;

    private Description publisher;

    private List<Property> properties;

    private boolean extended;

    /**
     * Create a new PropertiesHolder with the attributes from the arguments.
     *
     * @param device The source device
     * @param publisher The description that we are publishing properties to
     * @param properties The properties to be sent out to the publisher
     * @param extended Whether these properties are extended properties
     */
    public PropertiesHolder(Device device, Description publisher, List<Property> properties,
            boolean extended) {
        this.device = device;
        this.publisher = publisher;
        this.properties = properties;
        this.extended = extended;
    }

    /**
     * Create a new PropertiesHolder with the attributes from the arguments.
     *
     * @param device The source device
     * @param publisher The description that we are publishing properties to
     * @param property A single property to be sent out to the publisher
     * @param extended Whether this property is an extended property
     */
    public PropertiesHolder(Device device, Description publisher, Property property,
                            boolean extended) {
        this.device = device;
        this.publisher = publisher;
        this.properties = new ArrayList<>();
        this.properties.add(property);
        this.extended = extended;
    }

    /**
     * Get the description to whom these properties will be delivered to.
     * @return The Description that we are publishing properties to
     */
    public Description getPublisher() {
        return publisher;
    }

    /**
     * Get the list of properties to be sent out to the publisher.
     * @return The list of properties
     */
    public List<Property> getProperties() {
        return properties;
    }

    /**
     * Get the source device of these properties
     * @return The source device
     */
    public Device getSourceDevice() {
        return device;
    }

    @Override
    public String toString() {
        return (WhisperLinkUtil.printDeviceUuid(device) + ":" + publisher + ":" + properties +
                ": Is Extended? :" + extended);
    }

    /**
     * @return Whether these properties are extended properties
     */
    public boolean isExtended() {
        return extended;
    }
}
