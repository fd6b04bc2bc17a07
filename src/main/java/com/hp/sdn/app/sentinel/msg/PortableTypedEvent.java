package com.hp.sdn.app.sentinel.msg;

import com.hp.util.dcord.Node;

import java.io.Serializable;

/**
 * An event published to every node of the team.
 *
 * @param <T> the event's type
 * @param <P> the event's payload
 */
public abstract class PortableTypedEvent<T, P> implements Message, NodeAware, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Node node;

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * @return the node that sent the event
     */
    public Node getNode() {
        return node;
    }
}
