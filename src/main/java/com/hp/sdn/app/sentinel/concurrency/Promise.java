/*
 * Completes once, with a value or an exception, and hands that outcome to blocking waiters and to
 * callbacks. A one-count latch marks completion: result waits on it, and whenDone either queues a
 * runnable while the latch is closed or runs it at once when it is open. Callbacks and recover all
 * go through whenDone, so each runs once, on the completing thread or on the registering one.
 */
package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A future completed by whoever holds it.
 */
public final class Promise<T> implements Future<T> {

    private static final Logger logger = LoggerFactory.getLogger(Promise.class);

    /**
     * Counted down only inside complete and under the lock, so its count serves as the done flag
     * read by whenDone and result.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> listeners = new ArrayList<>();
    private T value;
    private Exception failure;

    private Promise() {
    }

    public static <T> Promise<T> create() {
        return new Promise<>();
    }

    public void completeWithSuccess(T result) {
        complete(result, null);
    }

    public void completeWithFailure(Exception e) {
        complete(null, e);
    }

    private void complete(T result, Exception e) {
        synchronized (this) {
            // Only the first completion counts; any later success or failure returns here and
            // leaves value and failure unchanged.
            if (done.getCount() == 0) {
                return;
            }
            value = result;
            failure = e;
            done.countDown();
        }
        // Runs outside the lock so callbacks never hold the monitor; the list can no longer grow,
        // because whenDone checks the count under the same lock before adding.
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private void whenDone(Runnable listener) {
        synchronized (this) {
            if (done.getCount() > 0) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    @Override
    public void onFailure(final Proc1<Exception> callback) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                // A null failure counts as success, so completeWithFailure(null) runs the success
                // callbacks and not this one.
                if (failure == null) {
                    return;
                }
                try {
                    callback.call(failure);
                } catch (Exception e) {
                    // Logged and swallowed so one throwing callback does not stop the listeners
                    // queued after it.
                    logger.warn("Failure callback threw", e);
                }
            }
        });
    }

    @Override
    public void onSuccess(final Proc1<T> callback) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    return;
                }
                try {
                    callback.call(value);
                } catch (Exception e) {
                    logger.warn("Success callback threw", e);
                }
            }
        });
    }

    /**
     * Gives a future that holds this promise's value, or the function's value when this promise fails.
     */
    public Future<T> recover(final Func1<Exception, T> fn) {
        final Promise<T> recovered = create();
        whenDone(new Runnable() {
            @Override
            public void run() {
                recovered.completeWithSuccess(failure == null ? value : fn.apply(failure));
            }
        });
        return recovered;
    }

    @Override
    public T result(long timeout, TimeUnit unit) throws Exception {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("No result within " + timeout + " " + unit);
        }
        if (failure != null) {
            throw failure;
        }
        return value;
    }
}
