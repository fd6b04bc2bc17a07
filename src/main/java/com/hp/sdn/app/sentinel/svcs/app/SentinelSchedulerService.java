package com.hp.sdn.app.sentinel.svcs.app;

import org.joda.time.LocalDate;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.calendar.HolidayCalendar;

/**
 * Scheduler abstracted for sentinel services.
 */
public interface SentinelSchedulerService {

    /**
     * Schedules a job with the given trigger, passing its parameters through the JobDataMap and registering the
     * given job listener.
     */
    void scheduleJob(JobDataMap jobDataMap, JobDetail policyTaskDetail, JobListener jobListener, Trigger trigger) throws SchedulerException;

    /**
     * jobKey should come from ScheduleKeyBuilder so it matches the key used when scheduling.
     */
    void unScheduleJob(JobKey jobKey) throws SchedulerException;

    void addHolidayCalendar(HolidayCalendar holidayCal) throws SchedulerException;

    /**
     * Adds one date to the holiday calendar.
     */
    void addHoliday(LocalDate holiday) throws SchedulerException;

    void removeHoliday(LocalDate holiday) throws SchedulerException;

    /**
     * Lets callers avoid scheduling the same key twice.
     */
    boolean checkJobExists(JobKey policyJobkey) throws SchedulerException;
}
