/*
 * Handles messages of the one class it was registered for with a dispatcher.
 */
package com.hp.sdn.app.sentinel.msg;

public interface MessageHandler<T extends Message> {

    void handle(T msg);
}
