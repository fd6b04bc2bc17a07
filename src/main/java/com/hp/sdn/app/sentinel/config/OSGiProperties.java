/*
 * Reads typed values from a component's property map and falls back to the default when the map or
 * the key is absent.
 */
package com.hp.sdn.app.sentinel.config;

import java.util.Map;

/**
 * Typed access to the properties of an OSGi component.
 */
public class OSGiProperties {

    private final Map<String, Object> props;

    public OSGiProperties(Map<String, Object> props) {
        this.props = props;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = props == null ? null : props.get(key);
        // Any other value is parsed from its string form, so "yes" gives false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
