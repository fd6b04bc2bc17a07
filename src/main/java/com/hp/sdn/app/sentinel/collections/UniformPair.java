/*
 * Immutable holder of two values of possibly different types, built only through the static
 * factory because the constructor is private; either value may be null.
 */
package com.hp.sdn.app.sentinel.collections;

public final class UniformPair<A, B> {

    private final A first;
    private final B second;

    private UniformPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> UniformPair<A, B> newInstance(A first, B second) {
        return new UniformPair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
