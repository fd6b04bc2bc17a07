// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.of.lib.dt;

/**
 * An OpenFlow datapath id, equal by value.
 */
public final class DataPathId {

    private final long value;

    private DataPathId(long value) {
        this.value = value;
    }

    public static DataPathId valueOf(long value) {
        return new DataPathId(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && value == ((DataPathId) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.format("%016x", value);
    }
}
