// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller's loggers.
 */
public enum SdnLog {
    APP("com.hp.sdn.app");

    private final String name;

    SdnLog(String name) {
        this.name = name;
    }

    public Logger getLogger() {
        return LoggerFactory.getLogger(name);
    }
}
