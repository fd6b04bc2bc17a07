package com.hp.sdn.app.sentinel.msg;

/**
 * A message carried by the application's message bus.
 */
public interface Message {
}
