/*
 * Zero-argument action that may throw; run() only delegates to call().
 */
package com.hp.sdn.app.sentinel.data;

public interface Proc0 {

    void call() throws Exception;

    default void run() throws Exception {
        call();
    }
}
