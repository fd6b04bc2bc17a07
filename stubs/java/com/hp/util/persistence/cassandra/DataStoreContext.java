// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.persistence.cassandra;

/**
 * The context of the controller's Cassandra data store; nothing here calls a member.
 */
public interface DataStoreContext {
}
