/*
 * Zero-argument function that returns a value and may throw any exception.
 */
package com.hp.sdn.app.sentinel.data;

public interface Func0<T> {

    T apply() throws Exception;
}
