// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.adm.system;

import com.hp.sdn.system.SystemInformation;

public interface SystemInformationService {

    /**
     * @return the local system
     */
    SystemInformation getSystem();

    void register(SystemInformationListener listener);

    void unregister(SystemInformationListener listener);
}
