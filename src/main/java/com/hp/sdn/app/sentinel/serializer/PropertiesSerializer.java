/*
 * Adapts the properties format of Apache Commons Configuration to the stream-based Serializer,
 * saving to and loading from streams the caller supplies.
 */
package com.hp.sdn.app.sentinel.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Writes and reads a configuration as a properties file.
 */
public class PropertiesSerializer implements Serializer<PropertiesConfiguration> {

    @Override
    public void serialize(PropertiesConfiguration data, OutputStream out) throws ConfigurationException {
        data.save(out);
    }

    @Override
    public PropertiesConfiguration deserialize(InputStream in) throws ConfigurationException {
        // A fresh configuration with no file is created, so the result holds only the keys read
        // from the stream.
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(in);
        return config;
    }
}
