// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

import java.util.concurrent.ConcurrentMap;

/**
 * A map shared by the team.
 */
public interface DistributedMap<K, V> extends ConcurrentMap<K, V> {
}
