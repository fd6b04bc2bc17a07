package com.hp.sdn.app.sentinel.msg;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the handlers of each message class and dispatches a message to them.
 */
public abstract class AbstractMessageDispatcher implements MessageDispatcher {

    private final ConcurrentMap<Class<?>, Set<MessageHandler<? extends Message>>> handlers = new ConcurrentHashMap<>();

    @Override
    public <T extends Message> void addMsgHandler(Class<T> msgType, MessageHandler<T> handler) {
        handlers.computeIfAbsent(msgType, k -> new CopyOnWriteArraySet<>()).add(handler);
    }

    /**
     * @return the handlers of the message class, or null when it has none
     */
    protected Set<MessageHandler<? extends Message>> get(Class<?> msgType) {
        return handlers.get(msgType);
    }

    protected void clearHandlers() {
        handlers.clear();
    }

    protected void dispatch(Message m) {
        beforeDispatch(m);
        doDispatch(m);
        afterDispatch(m);
    }

    public abstract void beforeDispatch(Message m);

    public abstract void doDispatch(Message m);

    public abstract void afterDispatch(Message m);
}
