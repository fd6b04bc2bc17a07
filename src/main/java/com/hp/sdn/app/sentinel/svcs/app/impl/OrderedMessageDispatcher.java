/*
 * Sends messages to their handlers one at a time, in the order they were posted, on a single
 * worker thread. post appends to an unbounded FIFO queue, and the worker takes from it and passes
 * each message to the inherited dispatch method; doDispatch looks up the handlers registered for
 * the message's runtime class and calls each in turn. start resets the queue, the count and the
 * handlers before submitting the worker; stop clears the run flag and interrupts the worker.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.msg.AbstractMessageDispatcher;
import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.util.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered message dispatcher implementation.
 * Messages are processed in the order they are posted.
 */
@Component
@Service(MessageDispatcher.class)
public class OrderedMessageDispatcher extends AbstractMessageDispatcher 
{
    private static final Logger logger = LoggerFactory.getLogger(OrderedMessageDispatcher.class.getName());

    /**
     * One thread for the dispatcher's whole life; stop shuts it down, so a later start would have
     * its submit rejected.
     */
    private final ExecutorService dispService = Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads("MsgDispatcher"));

    private Future<?> workerFuture;
    private final BlockingQueue<Message> msgQ = new LinkedBlockingQueue<>();
    /**
     * Written by start and stop on the caller's thread and read by the worker on each loop pass.
     */
    private volatile boolean run;
    /**
     * Reset to zero by start and read through the numDispatched test hook.
     */
    private final AtomicLong numDispatched = new AtomicLong(0);


    @Activate
    protected void activate() {
        start();
        logger.info("MessageDispatcher Activated");
    }

    @Deactivate
    protected void deactivate() {
        stop();
    }


    void start() 
    {
        run = true;
        numDispatched.set(0);
        // Messages and handlers left from an earlier run are discarded, so handlers must be
        // registered after start.
        msgQ.clear();
        clearHandlers();
        workerFuture = dispService.submit(new DispatchWorker());
    }


    @Override
    public void beforeDispatch(Message m) {
        // placeholder 
    }


    @Override
    public void afterDispatch(Message m) {
        // placeholder
    }


    @SuppressWarnings("unchecked")
    @Override
    public void doDispatch(Message m)
    {
        // Lookup handlers for this message and pass it to each handler's handle method.
    
        Set<MessageHandler<? extends Message>> hndlrs = get(m.getClass());
    
        if(null != hndlrs) {
            // One try covers the whole loop, so an exception from one handler skips the remaining
            // handlers for that message, but the worker goes on to the next message.
            try {
                for (@SuppressWarnings("rawtypes")MessageHandler h : hndlrs) {
                    h.handle(m);
                }
            } catch (Exception t) {
                logger.error("Handler threw uncaught exception ", t);
            }
        } else {
            // Only a null set is logged; an empty set dispatches to nobody without a message.
            logger.error("No handler found for message [{}]", m.getClass().getName());
        }
    }


    void stop() 
    {
        run = false;
        // cancel(true) interrupts the worker if it is blocked in take, so it does not wait for one
        // more message.
        workerFuture.cancel(true);
        dispService.shutdown();
    }


    /**
     * Queues a message for dispatch by the worker thread.
     */
    @Override
    public void post (Message m) {
        // add on the unbounded queue does not block the caller; messages posted before start are
        // cleared by start.
        msgQ.add(m);
    }


    private class DispatchWorker implements Runnable
    {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run() 
        {
            while (run && !Thread.currentThread().isInterrupted()) {
                try {
                    Message msgToDispatch = msgQ.take();  // await message or interruption
                    // run is checked again so that a message taken after stop is not dispatched.
                    if (run && msgToDispatch != null) dispatch(msgToDispatch);
                } catch (InterruptedException ex) {
                    logger.warn("take interrupted, interrupting current thread");
                    // The interrupt flag is restored so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                }
            }
            // Messages still queued when the loop ends are dropped, not dispatched.
            msgQ.clear();  // dump any remaining messages on shutdown
        }
    }



    // test hooks
    
    boolean isRunning() { return run; }

    long numDispatched() { return numDispatched.get(); }
}
