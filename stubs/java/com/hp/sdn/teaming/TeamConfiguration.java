// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.teaming;

import com.hp.util.ip.IpAddress;

public interface TeamConfiguration {

    IpAddress getTeamIp();
}
