// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;

public interface DeviceOwnerService {

    boolean isOwner(DataPathId dpid);

    OwnerState ownerStateFor(DataPathId dpid);
}
