/*
 * One-argument function mapping A to B, with no checked exceptions.
 */
package com.hp.sdn.app.sentinel.data;

public interface Func1<A, B> {

    B apply(A arg);
}
