// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

import java.util.Collection;

public interface ClusterService {

    Collection<Node> getConfiguredNodes();
}
