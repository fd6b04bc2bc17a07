// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.teaming;

public interface TeamConfigurationService {

    /**
     * @return the team's configuration, or null when the controller is not teamed
     */
    TeamConfiguration getConfiguration();
}
