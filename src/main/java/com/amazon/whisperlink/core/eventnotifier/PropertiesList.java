package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class holds standard properties and extended properties.
 */
public class PropertiesList {

    private Set<Property> extendedProperties = new HashSet<>();
    private Set<Property> properties = new HashSet<>();

    /**
     * Adds a property that is declared as an extended property
     *
     * @param property The Extended property
     */
    public void addExtendedProperty(Property property) {
        this.extendedProperties.add(property);
    }

    /**
     * Adds a property that is NOT declared as an extended property
     *
     * @param property The property
     */
    public void addProperty(Property property) {
        this.properties.add(property);
    }

    /**
     * Returns the properties that are not declared as extended.
     * @return The list of properties that are NOT declared as extended.
     */
    public List<Property> getProperties() {
        List<Property> list = new ArrayList<>(properties.size());
        list.addAll(properties);
        return list;
    }

    /**
     * Returns the properties that are declared as extended.
     * @return The list of properties that are declared as extended.
     */
    public List<Property> getExtendedProperties() {
        List<Property> list = new ArrayList<>(extendedProperties.size());
        list.addAll(extendedProperties);
        return list;
    }

    /**
     * Whether properties are present that are not declared as extended.
     * @return true if there are properties that are not declared as extended
     */
    public boolean arePropertiesPresent() {
        return (properties.size() > 0);
    }

    /**
     * Whether properties are present that are declared as extended.
     * @return true if there are properties that are declared as extended
     */
    public boolean areExtendedPropertiesPresent() {
        return (extendedProperties.size() > 0);
    }

    @Override
    public String toString() {
        return "Properties [" + properties + "]" + " : Extended Properties [" + extendedProperties + "]";
    }

}
