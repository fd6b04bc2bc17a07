// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.api;

/**
 * A typed id, equal by its value.
 */
public final class Id<T, I> {

    private final I value;

    private Id(I value) {
        this.value = value;
    }

    public static <T, I> Id<T, I> valueOf(I value) {
        return new Id<>(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
