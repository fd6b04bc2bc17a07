// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.json;

/**
 * A JSON codec of one entity type; nothing here calls a member.
 */
public interface JsonCodec<T> {
}
