/*
 * Name suffixes and group names that ScheduleKeyBuilder combines with a policy id, one of each per
 * TriggerType, so each policy's apply, remove, end and update jobs, triggers and listeners get
 * distinct Quartz identities.
 */
package com.hp.sdn.app.sentinel.svcs.app;

public interface SchedulerProperties {

    String POL_APPLY_TASK_NAME_APPENDER = "ApplyTask";
    String POL_REMOVE_TASK_NAME_APPENDER = "RemoveTask";
    String POL_END_TASK_NAME_APPENDER = "EndTask";
    String POL_UPDATE_TASK_NAME_APPENDER = "UpdateTask";
    /**
     * Shared by all four trigger types; only the trigger group tells them apart.
     */
    String POL_TRIGGER_NAME_APPENDER = "Trigger";
    String APPLY_POL_TASK_GROUP = "ApplyPWLPolicyTaskGroup";
    String REMOVE_POL_TASK_GROUP = "RemovePWLPolicyTaskGroup";
    String END_POL_TASK_GROUP = "EndPWLPolicyTaskGroup";
    String UPDATE_POL_TASK_GROUP = "UpdatePWLPolicyTaskGroup";

    String APPLY_POL_TRIGGER_GROUP = "ApplyPWLPolicyTriggerGroup";
    String REMOVE_POL_TRIGGER_GROUP = "RemovePWLPolicyTriggerGroup";
    String END_POL_TRIGGER_GROUP = "EndPWLPolicyTriggerGroup";
    String UPDATE_POL_TRIGGER_GROUP = "UpdatePWLPolicyTriggerGroup";
    String APPLY_POL_LISTNER_NAME_APPENDER = "ApplyListener";
    String REMOVE_POL_LISTNER_NAME_APPENDER = "RemoveListener";
    String END_POL_LISTNER_NAME_APPENDER = "EndListener";
    String UPDATE_POL_LISTNER_NAME_APPENDER = "UpdateListener";

    String HOLIDAY_CALENDAR_NAME = "Holidays";

}
