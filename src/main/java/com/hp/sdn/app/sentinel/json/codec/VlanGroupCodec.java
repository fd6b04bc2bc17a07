/*
 * Declares a JsonCodec for VlanGroup and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.util.json.JsonCodec;

public class VlanGroupCodec implements JsonCodec<VlanGroup> {
}
