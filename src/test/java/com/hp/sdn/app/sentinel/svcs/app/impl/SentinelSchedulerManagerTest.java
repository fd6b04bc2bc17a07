/*
 * Checks the manager's Quartz scheduler. Activation starts one named SentinelScheduler with four
 * threads, and deactivation shuts it down. A job scheduled with a data map and a listener runs and
 * reports back, and jobs can be replaced and unscheduled by key. A holiday calendar excludes a day
 * once it is added and includes it again once it is removed.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.*;
import org.quartz.impl.calendar.HolidayCalendar;
import org.quartz.listeners.JobListenerSupport;

public class SentinelSchedulerManagerTest {

    /**
     * Copies the param entry of the merged job data map into the job's result, so a listener can
     * see what data the job ran with; it is public and static so Quartz can create it by
     * reflection.
     */
    public static class RunJob implements Job {
        public void execute(JobExecutionContext ctx) {
            ctx.setResult(ctx.getMergedJobDataMap().getString("param"));
        }
    }

    private final SentinelSchedulerManager m = new SentinelSchedulerManager();

    @Before
    public void setUp() throws Exception {
        m.activate();
        assertTrue(m.scheduler.isStarted());
        assertEquals("SentinelScheduler", m.scheduler.getSchedulerName());
        assertEquals(4, m.scheduler.getMetaData().getThreadPoolSize());
    }

    @After
    public void tearDown() throws Exception {
        m.deactivate();
        assertTrue(m.scheduler.isShutdown());
    }

    private static JobDetail job(String name) {
        return JobBuilder.newJob(RunJob.class).withIdentity(name).build();
    }

    @Test
    public void scheduleRunAndUnschedule() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        JobListener l = new JobListenerSupport() {
            public String getName() {
                return "l";
            }

            public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException e) {
                // Counts down only when the job ended without an exception and its result is the
                // param passed in, so the latch shows the data map reached the job.
                if (e == null && "ran".equals(ctx.getResult())) {
                    ran.countDown();
                }
            }
        };
        JobDataMap params = new JobDataMap();
        params.put("param", "ran");
        // startNow makes the trigger fire at once, and the test waits up to 10 s for the listener.
        m.scheduleJob(params, job("now"), l, TriggerBuilder.newTrigger().startNow().build());
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        JobKey later = new JobKey("later");
        assertFalse(m.checkJobExists(later));
        for (int i = 0; i < 2; i++) { // the second time replaces the job
            // The trigger is an hour away, so the job stays scheduled without running while the
            // test goes on.
            m.scheduleJob(new JobDataMap(), job("later"), null,
                    TriggerBuilder.newTrigger().startAt(DateBuilder.futureDate(1, DateBuilder.IntervalUnit.HOUR)).build());
            assertTrue(m.checkJobExists(later));
        }
        m.unScheduleJob(later);
        assertFalse(m.checkJobExists(later));
        // Unscheduling a key that is already gone must not throw.
        m.unScheduleJob(later);
    }

    @Test
    public void holidays() throws Exception {
        LocalDate day = new LocalDate(2030, 5, 6);
        // Noon of the chosen day in the JVM's default zone, well inside the holiday.
        long noon = day.toDateTimeAtStartOfDay().plusHours(12).getMillis();
        // The calendar is added first; the assertions read it back from the scheduler under the
        // name Holidays.
        m.addHolidayCalendar(new HolidayCalendar());
        m.addHoliday(day);
        assertFalse(m.scheduler.getCalendar("Holidays").isTimeIncluded(noon));
        // 86,400,000 ms is 24 hours, so this is noon of the next day, which must still be
        // included.
        assertTrue(m.scheduler.getCalendar("Holidays").isTimeIncluded(noon + 86400000L));
        m.removeHoliday(day);
        assertTrue(m.scheduler.getCalendar("Holidays").isTimeIncluded(noon));
    }
}
