// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * A node of the team, as seen from one node.
 */
public interface Node {

    boolean isLocal();
}
