/*
 * Checks that OrderedMessageDispatcher hands each posted message to the handler registered for its
 * class, in posting order. It also checks that dispatching goes on after a message with no handler
 * or a handler that throws. Handlers put what they receive on a blocking queue, which the tests
 * read with a timeout.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import static org.junit.Assert.*;

import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OrderedMessageDispatcherTest {

    static class Num implements Message {
        final int n;

        Num(int n) {
            this.n = n;
        }
    }

    static class Bad implements Message {
    }

    /**
     * No handler is registered for Lost, so it stands for a message that no handler takes.
     */
    static class Lost implements Message {
    }

    private final OrderedMessageDispatcher d = new OrderedMessageDispatcher();
    /**
     * The handlers fill this queue and the test reads it with poll. Poll waits up to 5 s and gives
     * null on timeout, so a missing message fails the comparison instead of hanging the test.
     */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        d.activate();
        d.addMsgHandler(Num.class, new MessageHandler<Num>() {
            public void handle(Num m) {
                got.add(m.n);
            }
        });
        d.addMsgHandler(Bad.class, new MessageHandler<Bad>() {
            public void handle(Bad m) {
                got.add("bad");
                throw new IllegalStateException("test");
            }
        });
    }

    @After
    public void tearDown() {
        d.deactivate();
        // After deactivation the dispatcher must report that it is not running.
        assertFalse(d.isRunning());
    }

    @Test
    public void inOrder() throws Exception {
        List<Object> want = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            d.post(new Num(i));
            want.add(i);
        }
        List<Object> seen = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // A null from a timed-out poll would make the two lists differ.
            seen.add(got.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(want, seen);
    }

    @Test
    public void goesOnAfterMissingOrFailingHandler() throws Exception {
        d.post(new Lost());
        d.post(new Bad());
        d.post(new Num(7));
        // Lost adds nothing to the queue, so the first entry comes from Bad. Getting 7 next shows
        // that Bad's exception did not stop dispatching.
        assertEquals("bad", got.poll(5, TimeUnit.SECONDS));
        assertEquals(7, got.poll(5, TimeUnit.SECONDS));
    }
}
