/*
 * Declares a JsonCodec for SnmpKey and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.util.json.JsonCodec;

public class DeviceSecurityInfoCodec implements JsonCodec<SnmpKey> {
}
