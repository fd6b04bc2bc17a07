/*
 * Declares a JsonCodec for CustomListInfo and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.CustomListInfo;
import com.hp.util.json.JsonCodec;

public class CustomListCodec implements JsonCodec<CustomListInfo> {
}
