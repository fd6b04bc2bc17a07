/*
 * Builds Quartz job keys, job listener names and trigger keys for a policy by appending a
 * TriggerType-specific suffix from SchedulerProperties to the policy id and choosing a matching
 * group. For id "p1" and APPLY_TRIGGER the job key is "p1ApplyTask" in "ApplyPWLPolicyTaskGroup",
 * the listener name "p1ApplyListener", and the trigger key "p1Trigger" in
 * "ApplyPWLPolicyTriggerGroup".
 */
package com.hp.sdn.app.sentinel.svcs.app;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

public class ScheduleKeyBuilder {

    public JobKey getPolicyJobkey(final String id, final TriggerType type) {
        // This default-group key is returned only when type matches none of the branches; the
        // branches cover all four current TriggerType constants, and a null type throws on equals.
        JobKey key = new JobKey(id);

        if (type.equals(TriggerType.APPLY_TRIGGER)) {
            key = new JobKey(id + SchedulerProperties.POL_APPLY_TASK_NAME_APPENDER, SchedulerProperties.APPLY_POL_TASK_GROUP);
        } else if (type.equals(TriggerType.REMOVE_TRIGGER)) {
            key = new JobKey(id + SchedulerProperties.POL_REMOVE_TASK_NAME_APPENDER, SchedulerProperties.REMOVE_POL_TASK_GROUP);
        } else if (type.equals(TriggerType.END_TRIGGER)) {
            key = new JobKey(id + SchedulerProperties.POL_END_TASK_NAME_APPENDER, SchedulerProperties.END_POL_TASK_GROUP);
        } else if (type.equals(TriggerType.UPDATE_TRIGGER)) {
            key = new JobKey(id + SchedulerProperties.POL_UPDATE_TASK_NAME_APPENDER, SchedulerProperties.UPDATE_POL_TASK_GROUP);
        }
        return key;
    }

    public String getPolicyListenerKey(final String id, final TriggerType type) {

        String triggerName = id;
        if (type.equals(TriggerType.APPLY_TRIGGER)) {
            triggerName = id + SchedulerProperties.APPLY_POL_LISTNER_NAME_APPENDER;
        } else if (type.equals(TriggerType.REMOVE_TRIGGER)) {
            triggerName = id + SchedulerProperties.REMOVE_POL_LISTNER_NAME_APPENDER;
        } else if (type.equals(TriggerType.END_TRIGGER)) {
            triggerName = id + SchedulerProperties.END_POL_LISTNER_NAME_APPENDER;
        } else if (type.equals(TriggerType.UPDATE_TRIGGER)) {
            triggerName = id + SchedulerProperties.UPDATE_POL_LISTNER_NAME_APPENDER;
        }
        return triggerName;
    }

    public TriggerKey getPolicyTriggerKey(final String id, final TriggerType type) {

        // Every type gives the same trigger name "idTrigger", so trigger keys for one policy
        // differ only by group.
        TriggerKey key = new TriggerKey(id);
        if (type.equals(TriggerType.APPLY_TRIGGER)) {
            key = new TriggerKey(id + SchedulerProperties.POL_TRIGGER_NAME_APPENDER, SchedulerProperties.APPLY_POL_TRIGGER_GROUP);
        } else if (type.equals(TriggerType.REMOVE_TRIGGER)) {
            key = new TriggerKey(id + SchedulerProperties.POL_TRIGGER_NAME_APPENDER, SchedulerProperties.REMOVE_POL_TRIGGER_GROUP);
        } else if (type.equals(TriggerType.END_TRIGGER)) {
            key = new TriggerKey(id + SchedulerProperties.POL_TRIGGER_NAME_APPENDER, SchedulerProperties.END_POL_TRIGGER_GROUP);
        } else if (type.equals(TriggerType.UPDATE_TRIGGER)) {
            key = new TriggerKey(id + SchedulerProperties.POL_TRIGGER_NAME_APPENDER, SchedulerProperties.UPDATE_POL_TRIGGER_GROUP);
        }
        return key;
    }

}
