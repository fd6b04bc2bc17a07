// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * Turns a message into bytes and back, so that it crosses nodes.
 */
public interface Serializer<T> {

    byte[] serialize(T message);

    T deserialize(byte[] data);
}
