package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.msg.PortableTypedEvent;

/**
 * Tells the team that a node has committed the configuration properties.
 */
public class PropertyInternalEvent extends PortableTypedEvent<String, Void> {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "PropertyInternalEvent[node=" + getNode() + "]";
    }
}
