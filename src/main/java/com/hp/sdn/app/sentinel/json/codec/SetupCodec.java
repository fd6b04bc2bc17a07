/*
 * Declares a JsonCodec for SetupInfo and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.util.json.JsonCodec;

public class SetupCodec implements JsonCodec<SetupInfo> {
}
