// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.persistence;

/**
 * The controller's data store; nothing here calls a member.
 */
public interface DataStoreService<C> {
}
