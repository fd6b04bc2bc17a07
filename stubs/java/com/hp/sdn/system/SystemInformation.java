// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.system;

import com.hp.api.Id;

import java.util.UUID;

/**
 * A controller of the team.
 */
public interface SystemInformation {

    Id<SystemInformation, UUID> getId();

    SystemRole role();

    SystemStatus status();
}
