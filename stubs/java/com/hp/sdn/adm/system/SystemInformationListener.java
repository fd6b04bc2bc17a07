// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.adm.system;

import com.hp.api.Id;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;

import java.util.UUID;

/**
 * Hears the role and status changes of the team's systems.
 */
public interface SystemInformationListener {

    void onRoleChange(Id<SystemInformation, UUID> id, SystemRole role);

    void onStatusChange(Id<SystemInformation, UUID> id, SystemStatus status);
}
