// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.system;

public enum SystemStatus {
    INITIALIZING, ACTIVE
}
