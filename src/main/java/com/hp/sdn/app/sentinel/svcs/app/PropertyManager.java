/*
 * Holds the application's properties in one in-memory PropertiesConfiguration that is loaded from
 * the async store at construction and whenever a remote node commits. Every getter and setter
 * locks this instance; setters change only memory until commit() saves synchronously and posts a
 * PropertyInternalEvent. PropertyEventHandler receives that event, reloads from the store when it
 * came from a non-local node, and then posts a PropertyChangeEvent carrying this manager. A lazily
 * created holder supplies the sentinel directory under the user's home, creating it on first use.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.messages.PropertyChangeEvent;
import com.hp.sdn.app.sentinel.messages.PropertyInternalEvent;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.utils.SentinelCrypto;
import com.hp.util.dcord.Node;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.NoSuchElementException;

import javax.measure.converter.ConversionException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe property configuration.
 */
public final class PropertyManager implements ConfigProperties {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyManager.class);

    /**
     * User defined directory name used for holding configuration.
     */
    private static final String DIR_NAME = "sentinel";

    /**
     * Not final because getConfig(true) replaces the whole object, which drops any set or clear
     * calls that were not committed; it is read and written only under this instance's lock.
     */
    private PropertiesConfiguration property;

    private final AsyncConfigStore<PropertiesConfiguration> store;

    private final ApplicationContext appCtx;

    /**
     * Registered in the constructor for PropertyInternalEvent, so it sees events from this node's
     * own commit() and from others.
     */
    private final PropertyEventHandler eh = new PropertyEventHandler();

    /**
     * store must be assigned before loadConfig() because loadConfig reads the field; appCtx is set
     * before the handler is registered because the handler posts through the field.
     */
    public PropertyManager(final AsyncConfigStore<PropertiesConfiguration> store, final ApplicationContext appCtx) {
        this.store = store;
        this.property = loadConfig();
        this.appCtx = appCtx;
        appCtx.addHandler(PropertyInternalEvent.class, eh);
    }

    @Override
    public synchronized void commit() {
        LOG.debug("Committing sentinel properties.");
        try {
            // Saves before posting, so a node that reloads on the event reads the values just
            // written; any failure is logged and no event is posted.
            store.saveSync(property);
            appCtx.post(new PropertyInternalEvent());
        } catch (Exception ex) {
            LOG.error("Unable to commit sentinel properties.", ex);
        }
    }

    /**
     * A load that throws or yields null becomes an empty configuration, so property is never null
     * and a broken store starts the manager with no values.
     */
    private PropertiesConfiguration loadConfig() {
        PropertiesConfiguration newEntries = null;
        try {
            newEntries = store.loadSync();
        } catch (Exception ex) {
            LOG.error("Unable to load sentinel properties.", ex);
        }
        if (newEntries == null) {
            newEntries = new PropertiesConfiguration();
        }
        return newEntries;
    }

    @Override
    public synchronized void setProperty(final String propertyName, final Object propertyValue) {
        property.setProperty(propertyName, propertyValue);
        // Values of these two keys are masked in the debug log; all other values are logged as
        // given.
        if (propertyName.equals("tippingpoint.key")
                || propertyName.equals("imc.password")) {
            LOG.debug("Value of property [{}] has been changed to [...]", propertyName);
        } else {
            LOG.debug("Value of property [{}] has been changed to [{}]", propertyName, propertyValue);
        }
    }

    /**
     * Sets a new value for an encrypted property.
     *
     * @param propertyName A {@link String} containing the property name.
     * @param propertyValue the value to encrypt and store, or null
     */
    public synchronized void setEncryptedProperty(final String propertyName,
                                                  final Object propertyValue) {
        // A null value is stored as null without encryption; if encryption fails only a warning is
        // logged and the previous value stays in place.
        try {
            setProperty(propertyName,
                    propertyValue == null ? null : SentinelCrypto.encrypt(propertyValue.toString()));
        } catch (GeneralSecurityException ex) {
            LOG.warn("Error in encrypting property.");
        }
    }

    public synchronized void clearProperty(final String propertyName) {
        property.clearProperty(propertyName);
        LOG.debug("Property [{}] has been removed", propertyName);
    }

    @Override
    public synchronized boolean getBoolean(final String propertyName, final boolean defaultValue) {
        boolean retVal = defaultValue;
        try {
            // The no-default lookup throws NoSuchElementException for a missing key, which leaves
            // defaultValue in retVal.
            retVal = this.property.getBoolean(propertyName);
        } catch (NoSuchElementException ex) {
        }
        return retVal;
    }

    public synchronized InetAddress getIp(final String propertyName, final InetAddress defaultValue) {
        InetAddress retVal = defaultValue;
        try {
            // A missing key gives null and keeps the default, and an unresolvable string logs an
            // error and also keeps it; getByName may do a DNS lookup when the value is a host name
            // rather than a literal address.
            String ipString = property.getString(propertyName);
            try {
                if (ipString != null) {
                    retVal = InetAddress.getByName(ipString);
                }
            } catch (UnknownHostException ex) {
                LOG.error("Unable to parse IP address {}.", ipString);
            }
        } catch (ConversionException ex) {
        }
        return retVal;
    }

    @Override
    public synchronized String getString(final String propertyName, final String defaultValue) {
        try {
            return this.property.getString(propertyName, defaultValue);
        } catch (NoSuchElementException ex) {
            return defaultValue;
        }
    }

    /**
     * Retrieves the value of an encrypted property.
     *
     * @param propertyName A {@link String} containing the property name.
     * @param defaultValue A {@link String} to return if the property is not found.
     *
     * @return A {@link String} containing the property value or <code>defaultValue</code> if the property name is not
     * found.
     */
    public synchronized String getEncryptedString(final String propertyName,
            final String defaultValue) {
        String returnValue = null;
        String decryptedValue = null;
        try {
            // When the key is missing, defaultValue itself goes through decrypt; a
            // GeneralSecurityException or IllegalArgumentException from either step returns
            // defaultValue unchanged.
            returnValue = this.property.getString(propertyName, defaultValue);
            decryptedValue = SentinelCrypto.decrypt(returnValue);
        } catch (GeneralSecurityException ex) {
            LOG.warn("Error in encrypting property.");
            return defaultValue;
        } catch (IllegalArgumentException ex) {
            LOG.info("Illegal arugment: ", ex);
            return defaultValue;
        }
        return decryptedValue;
    }

    public synchronized int getInt(final String propertyName, final int defaultValue) {
        try {
            return this.property.getInteger(propertyName, defaultValue);
        } catch (NoSuchElementException ex) {
            return defaultValue;
        }
    }

    public synchronized <T> T getAs(final String propertyName, final Class<T> type,
            final T defaultValue) {
        // Returns the stored object only when it is already of the requested type, with no
        // conversion: a stored String "5" requested as Integer.class yields defaultValue plus a
        // debug log.
        Object obj = property.getProperty(propertyName);
        if (obj == null) {
            return defaultValue;
        } else if (type.isInstance(obj)) {
            return type.cast(obj);
        } else {
            LOG.debug("Property {} has unexpected type {} but expected {}", propertyName,
                    obj.getClass().getSimpleName(), type.getSimpleName());
            return defaultValue;
        }
    }

    public synchronized long getLong(final String propertyName, final long defaultValue) {
        long retVal = defaultValue;
        try {
            retVal = this.property.getLong(propertyName, defaultValue);
        } catch (NoSuchElementException ex) {
        }
        return retVal;
    }

    /**
     * Holder class: INSTANCE and the directory are created only when getAbsoluteConfigPath or
     * getConfigPath is first called, and class initialization runs that once.
     */
    private static final class ConfigPathHolder {

        private static final ConfigPathHolder INSTANCE = new ConfigPathHolder();

        private final String CONFIG_PATH;

        private ConfigPathHolder() {
            final String home = System.getProperty("user.home");
            File file = new File(home, DIR_NAME);
            if (!file.exists()) {
                try {
                    // createDirectory makes only the last path element; if it fails the
                    // RuntimeException escapes the static initializer as an
                    // ExceptionInInitializerError on first use.
                    Files.createDirectory(file.toPath());
                } catch (IOException ex) {
                    LOG.error("Error creating configuration directory", ex);
                    throw new RuntimeException(ex);
                }
            }
            CONFIG_PATH = file.getAbsolutePath();
        }
    }

    /**
     * @param fileName the name to be appended to the absolute path of the file
     * @return the absolute file path including {@code fileName} appended to it
     */
    public static String getAbsoluteConfigPath(final String fileName) {
        // Joins with a fixed "/" separator: with user.home /home/u, "a.properties" gives
        // "/home/u/sentinel/a.properties".
        return ConfigPathHolder.INSTANCE.CONFIG_PATH + "/" + fileName;
    }

    /**
     *
     * @return the absolute path for the configuration directory
     */
    public String getConfigPath() {
        return ConfigPathHolder.INSTANCE.CONFIG_PATH;
    }

    /**
     * Returns the configuration, optionally reloading it from the store first.
     *
     * @param reload if true will force a load of the configuration from the store
     * @return the configuration
     */
    synchronized ConfigProperties getConfig(final boolean reload) {
        // Returns this manager rather than a copy, so callers see later changes too.
        if (reload) {
            property = loadConfig();
        }
        return this;
    }

    private class PropertyEventHandler implements MessageHandler<PropertyInternalEvent> {

        @Override
        public void handle(PropertyInternalEvent msg) {
            LOG.info("Received Event {}", msg);
            final Node node = msg.getNode();

            ConfigProperties props = null;

            // A local event follows this node's own commit, whose values are already in memory, so
            // only remote commits need a reload from the store.
            if (!node.isLocal()) {
                LOG.info("Reloading config properties on Node {}", node);

                props = getConfig(true);
            } else {
                props = getConfig(false);
            }
            LOG.info("Posting PropertyChangeEvent to local event listeners");
            // Listeners receive this live manager, not a snapshot.
            appCtx.post(new PropertyChangeEvent(props));
        }
    }

}
