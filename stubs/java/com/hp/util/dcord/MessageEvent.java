// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * A published message as one subscriber receives it.
 */
public final class MessageEvent<T> {

    private final T message;
    private final Node source;

    public MessageEvent(T message, Node source) {
        this.message = message;
        this.source = source;
    }

    public T getMessage() {
        return message;
    }

    /**
     * @return the node that published the message
     */
    public Node getSource() {
        return source;
    }
}
