/*
 * Declares a JsonCodec for ScheduleInfo and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.util.json.JsonCodec;

public class ScheduleInfoCodec implements JsonCodec<ScheduleInfo> {
}
