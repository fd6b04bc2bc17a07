/*
 * Declares a JsonCodec for TippingPointConfig and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.util.json.JsonCodec;

public class TippingPointConfigCodec implements JsonCodec<TippingPointConfig> {
}
