// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * The name of a distributed map.
 */
public final class Namespace {

    private final String name;

    private Namespace(String name) {
        this.name = name;
    }

    public static Namespace valueOf(String name) {
        return new Namespace(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && name.equals(((Namespace) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
