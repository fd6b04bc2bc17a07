// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.sdn.adm.devown;

/**
 * This controller's part in a device's ownership.
 */
public enum OwnerState {
    MASTER, SLAVE, NONE
}
