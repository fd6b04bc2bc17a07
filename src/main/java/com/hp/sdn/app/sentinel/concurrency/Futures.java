/*
 * Turns work into a Future by running it on a given executor and completing a Promise with the
 * value or the exception it throws; the Promise is returned at once. A future that has already
 * failed can also be built directly.
 */
package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Proc0;

import java.util.concurrent.ExecutorService;

public final class Futures {

    private Futures() {
    }

    /**
     * Wraps the procedure as a function returning null, so on success the future completes with
     * null.
     */
    public static Future<Void> future(ExecutorService es, final Proc0 work) {
        return future(es, new Func0<Void>() {
            public Void apply() throws Exception {
                work.call();
                return null;
            }
        });
    }

    public static <T> Future<T> future(ExecutorService es, final Func0<T> work) {
        final Promise<T> promise = Promise.create();
        es.execute(new Runnable() {
            @Override
            public void run() {
                // Only Exceptions complete the promise with failure; an Error thrown by the work
                // leaves the promise uncompleted.
                try {
                    promise.completeWithSuccess(work.apply());
                } catch (Exception e) {
                    promise.completeWithFailure(e);
                }
            }
        });
        // Returned while the work may still be queued or running.
        return promise;
    }

    public static <T> Future<T> failure(Exception e) {
        Promise<T> promise = Promise.create();
        promise.completeWithFailure(e);
        return promise;
    }
}
