package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Proc1;

import java.util.concurrent.TimeUnit;

/**
 * The result of some work that completes later.
 */
public interface Future<T> {

    /**
     * Runs the callback when the work fails, at once if it already has.
     */
    void onFailure(Proc1<Exception> callback);

    /**
     * Runs the callback with the value when the work succeeds, at once if it already has.
     */
    void onSuccess(Proc1<T> callback);

    /**
     * Waits for the work; returns its value or throws its failure, or a TimeoutException.
     */
    T result(long timeout, TimeUnit unit) throws Exception;
}
