/*
 * Turns a ScheduleInfo into Quartz triggers: a cron trigger firing on the chosen weekdays plus a
 * one-shot trigger that fires immediately. The cron expression depends on whether the schedule is
 * all day and on whether the trigger applies or removes the policy; the start time is moved
 * forward to today or tomorrow and flagged when the current moment already falls inside the
 * window. An optional calendar name and the schedule's end date are attached before building.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.google.common.base.Strings;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;

import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTriggerBuilder {

    private final static Logger logger = LoggerFactory.getLogger(ScheduleTriggerBuilder.class.getName());

    public CronTrigger getTriggerForSchedule(final ScheduleInfo schedInfo, final TriggerKey triggerKey, final TriggerType type, final String calName) {

        LocalTime fromTime = schedInfo.getFromTime();
        LocalTime toTime = schedInfo.getToTime();
        EnumSet<Days> daysOfWeek = schedInfo.getDaysOfWeek();

        String cronExpression = "";

        if (schedInfo.allDay()) {
            cronExpression = getAtAlldayonGivenDaysOfWeek(daysOfWeek);
        } else {

            if (type.equals(TriggerType.APPLY_TRIGGER)) {

                // Applying fires at fromTime, plus a second firing 15 hours later when the window
                // exceeds 18 hours (1080 minutes): 02:30 to 21:00 is 1110 minutes, giving hours
                // "2,17". Such a window must begin before 06:00, so hour+15 stays within 20.
                int minutes = Minutes.minutesBetween(fromTime, toTime).getMinutes();
                boolean isGreaterThan18hours = false;
                if (minutes > 1080) {
                    isGreaterThan18hours = true;
                }
                cronExpression = getAtHourandMinutesOnGivenDaysOfWeek(fromTime.getHourOfDay(), fromTime.getMinuteOfHour(), daysOfWeek, isGreaterThan18hours);
            } else if (type.equals(TriggerType.REMOVE_TRIGGER)) {
                // Removal fires once per chosen day at the window's end time.
                cronExpression = getAtHourandMinutesOnGivenDaysOfWeek(toTime.getHourOfDay(), toTime.getMinuteOfHour(), daysOfWeek, false);
            }
        }

        UniformPair<Date, Boolean> dateAndTimeForMissfire = adjustDateAndTimeForMissfire(schedInfo);
        Date startAt = dateAndTimeForMissfire.getFirst();
        boolean isMisFired = dateAndTimeForMissfire.getSecond();

        if (type.equals(TriggerType.APPLY_TRIGGER)) {
            logger.info("Scheduling ApplyPWL job starting from - {} on given days - {}", startAt.toString(), daysOfWeek);
        } else if (type.equals(TriggerType.REMOVE_TRIGGER)) {
            logger.info("Scheduling RemovePWL job starting from - {} on given days - {}", startAt.toString(), daysOfWeek);
        }
        logger.debug("The cron expression is - {} ", cronExpression);

        TriggerBuilder<CronTrigger> triggerBuilder = null;

        // Inside the window the start lies in the past; fire-and-proceed makes Quartz fire the
        // missed run once right away, so the policy is applied without waiting for the next day.
        if (isMisFired) {
            triggerBuilder = TriggerBuilder.
                    newTrigger().
                    withIdentity(triggerKey).
                    startAt(startAt).
                    withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionFireAndProceed());
        } else {
            triggerBuilder = TriggerBuilder.
                    newTrigger().
                    withIdentity(triggerKey).
                    startAt(startAt).
                    withSchedule(CronScheduleBuilder.cronSchedule(cronExpression));

        }
        // A named calendar is attached only when given, so times that calendar excludes do not
        // fire.
        if (!Strings.isNullOrEmpty(calName)) {

            triggerBuilder.modifiedByCalendar(calName);

        }
        LocalDate endDate = null;
        if (!schedInfo.noEndDate()) {
            endDate = schedInfo.getEndDate();
            logger.info("And the job will end by Date - {}, Time - {}", endDate, toTime);
            // The trigger stops at toTime on the end date.
            return triggerBuilder.
                    endAt(endDate.toDateTime(toTime).toDate()).
                    build();
        } else {
            return triggerBuilder.
                    build();
        }
    }

    public SimpleTrigger getTriggerForOnce(final TriggerKey triggerKey, final String calName) {
        // Fires once at once: a repeat count of 0 means a single firing and the interval is never
        // used.
        TriggerBuilder<SimpleTrigger> triggerBuilder = TriggerBuilder.
                newTrigger().
                withIdentity(triggerKey).
                startNow().
                withSchedule(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0).withIntervalInSeconds(0));

        if (!Strings.isNullOrEmpty(calName)) {

            triggerBuilder.modifiedByCalendar(calName);

        }

        return triggerBuilder.
                build();

    }

    private String getAtAlldayonGivenDaysOfWeek(final EnumSet<Days> daysOfWeek) {

        // Seconds 0, minutes 0, hours 0/12 fire at 00:00 and 12:00; "?" leaves day-of-month open
        // so day-of-week can be set.
        StringBuilder expression = new StringBuilder("0 0 0/12 ? * ");

        Iterator<Days> daysItr = daysOfWeek.iterator();
        while (daysItr.hasNext()) {
            Days day = daysItr.next();
            // The first three letters of each Days constant name form the day-of-week list,
            // comma-separated in the set's order with no trailing comma.
            expression.append(day.name().substring(0, 3));
            if (daysItr.hasNext()) {
                expression.append(",");
            }
        }
        return expression.toString();

    }

    private String getAtHourandMinutesOnGivenDaysOfWeek(final int hour, final int minute, final EnumSet<Days> daysOfWeek, final boolean isGreaterThan18hours) {
        // Produces "0 <minute> <hour>[,<hour+15>] ? * <days>", for example "0 30 9 ? * MON,WED"
        // when given minute 30, hour 9 and two days.
        StringBuilder expression = new StringBuilder("0 ").append(minute).append(" ").append(hour);
        if (isGreaterThan18hours) {
            expression.append(",");
            expression.append(hour + 15);
        }
        expression.append(" ? * ");
        Iterator<Days> daysItr = daysOfWeek.iterator();
        while (daysItr.hasNext()) {
            Days day = daysItr.next();
            expression.append(day.name().substring(0, 3));
            if (daysItr.hasNext()) {
                expression.append(",");
            }
        }

        return expression.toString();
    }

    private UniformPair<Date, Boolean> adjustDateAndTimeForMissfire(ScheduleInfo schedInfo) {
        LocalDate startDate = schedInfo.getStartDate();
        LocalTime fromTime = schedInfo.getFromTime();
        LocalTime toTime = schedInfo.getToTime();
        boolean isMisFired = false;

        LocalDate today = LocalDate.now();
        LocalTime timeNow = LocalTime.now();
        // A start date still in the future keeps startDate at fromTime; only today or an earlier
        // date is adjusted.
        Date startAt = startDate.toDateTime(fromTime).toDate();

        if (schedInfo.allDay()) {
            if (startDate.isBefore(today) || startDate.isEqual(today)) {
                startAt = today.toDateTime(fromTime).toDate();
            }
        } else {
            if (startDate.isBefore(today) || startDate.isEqual(today)) {

                // With the clock at 14:00, a 09:00–12:00 window already ended, so start tomorrow
                // at 09:00; a 09:00–17:00 window is in progress, so start today at 09:00 and flag
                // a misfire; any other case, such as a window still ahead, starts today at
                // fromTime.
                if (fromTime.isBefore(timeNow) && toTime.isBefore(timeNow)) {
                    startAt = today.plusDays(1).toDateTime(fromTime).toDate();
                } else if (fromTime.isBefore(timeNow) && toTime.isAfter(timeNow)) {
                    startAt = today.toDateTime(fromTime).toDate();
                    isMisFired = true;
                } else {
                    startAt = today.toDateTime(fromTime).toDate();
                }
            }
        }

        return UniformPair.newInstance(startAt, isMisFired);
    }

}
