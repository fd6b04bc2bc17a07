package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.msg.Message;

/**
 * Tells the local handlers that the configuration properties have changed.
 */
public class PropertyChangeEvent implements Message {

    private final ConfigProperties props;

    public PropertyChangeEvent(ConfigProperties props) {
        this.props = props;
    }

    public ConfigProperties payload() {
        return props;
    }
}
