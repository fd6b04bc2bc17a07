/*
 * Policy trigger kinds; each selects key suffixes and groups in ScheduleKeyBuilder.
 */
package com.hp.sdn.app.sentinel.svcs.app;

public enum TriggerType {

    APPLY_TRIGGER, UPDATE_TRIGGER, END_TRIGGER, REMOVE_TRIGGER;

}
