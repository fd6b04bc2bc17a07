package com.hp.sdn.app.sentinel.config;

/**
 * Configuration properties kept in a config store.
 */
public interface ConfigProperties {

    /**
     * Saves the properties to their store and tells the team.
     */
    void commit();

    void setProperty(String propertyName, Object propertyValue);

    boolean getBoolean(String propertyName, boolean defaultValue);

    String getString(String propertyName, String defaultValue);
}
