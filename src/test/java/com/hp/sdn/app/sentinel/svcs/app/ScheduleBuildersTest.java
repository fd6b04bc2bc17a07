/*
 * Checks the Quartz triggers and keys built for schedules: the cron text for apply and remove
 * triggers, start and end times, the holiday calendar, the misfire policy, a one-off trigger, and
 * the naming of job keys, trigger keys and listener keys for each trigger type.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import static com.hp.sdn.app.sentinel.svcs.app.SchedulerProperties.*;
import static com.hp.sdn.app.sentinel.svcs.app.TriggerType.*;
import static org.junit.Assert.*;

import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import java.util.EnumSet;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;

public class ScheduleBuildersTest {

    private final ScheduleTriggerBuilder b = new ScheduleTriggerBuilder();
    private final TriggerKey key = new TriggerKey("t", "g");
    /**
     * Starting tomorrow keeps the schedule in the future, so the start time and misfire policy do
     * not depend on the time of day the test runs.
     */
    private final LocalDate tomorrow = LocalDate.now().plusDays(1);

    /**
     * Builds a Monday and Friday schedule with no end date; EnumSet iterates in declaration order,
     * so the cron days read MON,FRI.
     */
    private String cron(int h1, int m1, int h2, int m2, boolean allDay, TriggerType type) {
        ScheduleInfo s = new ScheduleInfo(tomorrow, null, new LocalTime(h1, m1), new LocalTime(h2, m2),
                allDay, EnumSet.of(Days.FRIDAY, Days.MONDAY));
        return b.getTriggerForSchedule(s, key, type, null).getCronExpression();
    }

    @Test
    public void cronExpressions() {
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week: an
        // apply trigger fires at the from time, 08:30.
        assertEquals("0 30 8 ? * MON,FRI", cron(8, 30, 17, 45, false, APPLY_TRIGGER));
        assertEquals("0 45 17 ? * MON,FRI", cron(8, 30, 17, 45, false, REMOVE_TRIGGER));
        // 05:10 to 23:30 is more than 18 hours: a second firing 15 hours later
        assertEquals("0 10 5,20 ? * MON,FRI", cron(5, 10, 23, 30, false, APPLY_TRIGGER));
        // A remove trigger fires once at the to time, with no second hour.
        assertEquals("0 30 23 ? * MON,FRI", cron(5, 10, 23, 30, false, REMOVE_TRIGGER));
        // All day ignores both times and fires at 00:00 and 12:00.
        assertEquals("0 0 0/12 ? * MON,FRI", cron(8, 30, 17, 45, true, REMOVE_TRIGGER));
    }

    @Test
    public void startTomorrowWithEndDateAndCalendar() {
        LocalTime from = new LocalTime(8, 30), to = new LocalTime(17, 45);
        LocalDate end = tomorrow.plusDays(10);
        ScheduleInfo s = new ScheduleInfo(tomorrow, end, from, to, false, EnumSet.of(Days.SUNDAY));
        CronTrigger t = b.getTriggerForSchedule(s, key, APPLY_TRIGGER, HOLIDAY_CALENDAR_NAME);
        assertEquals(key, t.getKey());
        // The start is the from time on the start date, and the end is the to time on the end
        // date.
        assertEquals(tomorrow.toLocalDateTime(from).toDate(), t.getStartTime());
        assertEquals(end.toLocalDateTime(to).toDate(), t.getEndTime());
        assertEquals(HOLIDAY_CALENDAR_NAME, t.getCalendarName());
        assertEquals(CronTrigger.MISFIRE_INSTRUCTION_SMART_POLICY, t.getMisfireInstruction());
    }

    @Test
    public void misfireInsideWindow() throws Exception {
        // keep clear of midnight, where "today" and "now" would disagree
        while (new LocalTime().isAfter(new LocalTime(23, 59, 58)) || new LocalTime().isBefore(new LocalTime(0, 0, 2))) {
            Thread.sleep(200);
        }
        // Started yesterday and covering the whole day, so now falls inside the window: the
        // trigger starts at today's midnight and fires once right away.
        ScheduleInfo s = new ScheduleInfo(LocalDate.now().minusDays(1), null, LocalTime.MIDNIGHT,
                new LocalTime(23, 59, 59, 999), false, EnumSet.allOf(Days.class));
        CronTrigger t = b.getTriggerForSchedule(s, key, APPLY_TRIGGER, null);
        assertEquals(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW, t.getMisfireInstruction());
        assertEquals(LocalDate.now().toDate(), t.getStartTime());
        assertNull(t.getEndTime());
        assertNull(t.getCalendarName());
    }

    @Test
    public void once() {
        long before = System.currentTimeMillis();
        SimpleTrigger t = b.getTriggerForOnce(key, HOLIDAY_CALENDAR_NAME);
        assertEquals(key, t.getKey());
        // A repeat count of zero fires the trigger a single time, at a start taken when it is
        // built.
        assertEquals(0, t.getRepeatCount());
        assertEquals(HOLIDAY_CALENDAR_NAME, t.getCalendarName());
        assertTrue(t.getStartTime().getTime() >= before && t.getStartTime().getTime() <= System.currentTimeMillis());
    }

    @Test
    public void keys() {
        checkKeys(APPLY_TRIGGER, "ApplyTask", "ApplyPWLPolicy", "ApplyListener");
        checkKeys(REMOVE_TRIGGER, "RemoveTask", "RemovePWLPolicy", "RemoveListener");
        checkKeys(END_TRIGGER, "EndTask", "EndPWLPolicy", "EndListener");
        checkKeys(UPDATE_TRIGGER, "UpdateTask", "UpdatePWLPolicy", "UpdateListener");
    }

    private void checkKeys(TriggerType type, String task, String group, String listener) {
        ScheduleKeyBuilder k = new ScheduleKeyBuilder();
        // For "p" and APPLY_TRIGGER this is job pApplyTask in group ApplyPWLPolicyTaskGroup and
        // trigger pTrigger in ApplyPWLPolicyTriggerGroup.
        assertEquals(new JobKey("p" + task, group + "TaskGroup"), k.getPolicyJobkey("p", type));
        assertEquals(new TriggerKey("pTrigger", group + "TriggerGroup"), k.getPolicyTriggerKey("p", type));
        assertEquals("p" + listener, k.getPolicyListenerKey("p", type));
    }
}
