/*
 * Declares a JsonCodec for HolidayInfo and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.util.json.JsonCodec;

public class HolidaysCodec implements JsonCodec<HolidayInfo> {
}
