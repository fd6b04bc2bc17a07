/*
 * Posts messages and registers handlers by message class; AbstractMessageDispatcher keeps the
 * handler sets.
 */
package com.hp.sdn.app.sentinel.msg;

public interface MessageDispatcher {

    void post(Message m);

    <T extends Message> void addMsgHandler(Class<T> msgType, MessageHandler<T> handler);
}
