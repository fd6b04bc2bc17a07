/*
 * One-argument action on a value that may throw any exception.
 */
package com.hp.sdn.app.sentinel.data;

public interface Proc1<T> {

    void call(T arg) throws Exception;
}
