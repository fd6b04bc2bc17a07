/*
 * Declares no fields or methods; DeviceSecurityInfoCodec is typed on this class.
 */
package com.hp.sdn.app.sentinel.model;

public class SnmpKey {
}
