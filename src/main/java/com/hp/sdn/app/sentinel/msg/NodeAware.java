package com.hp.sdn.app.sentinel.msg;

import com.hp.util.dcord.Node;

/**
 * A message that learns the team node it came from.
 */
public interface NodeAware {

    /**
     * Receives the team node the message came from, local or remote.
     */
    void setNode(Node node);
}
