/*
 * Wraps one Quartz scheduler, built and started at activation from sentinelquartz.properties on
 * the classpath. Scheduling replaces any job with the same key, can merge extra job data and
 * attach a listener matched to that key. The holiday methods read, change and register again a
 * single calendar named by SchedulerProperties.HOLIDAY_CALENDAR_NAME. If activation fails, the
 * error is only logged and scheduler stays null, so later calls end in NullPointerException.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.svcs.app.SchedulerProperties;
import com.hp.sdn.app.sentinel.svcs.app.SentinelSchedulerService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.LocalDate;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.HolidayCalendar;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class SentinelSchedulerManager implements SentinelSchedulerService {

   private static final Logger logger = LoggerFactory.getLogger(SentinelSchedulerManager.class.getName());
   
   Scheduler scheduler = null;
   /**
    * Loaded once in activate and handed to the factory; nothing else reads it.
    */
   Properties props = new Properties();

   @Activate
   protected void activate(){
      logger.info("Activating SentinelSchedulerManager");
      try {
         // The three catch blocks below log the failure and let activation finish, with scheduler
         // possibly still null.
         props.load(
               getClass().getClassLoader().getResourceAsStream(
                     "sentinelquartz.properties"));
         StdSchedulerFactory stdSchedulerFactory = new StdSchedulerFactory();
         stdSchedulerFactory.initialize(props);
         scheduler = stdSchedulerFactory.getScheduler();
         // Triggers fire only once the scheduler has been started.
         scheduler.start();
      } catch (SchedulerException e) {
         logger.error("Exception occured while instantiating scheduler",e);
      } catch (FileNotFoundException e) {
         logger.error("Exception occured while instantiating scheduler",e);
      } catch (IOException e) {
         logger.error("Exception occured while instantiating scheduler",e);
      }
      logger.info("Activated SentinelSchedulerManager");
   }
   
   @Override
   public boolean checkJobExists(JobKey key) throws SchedulerException{
      return scheduler.checkExists(key);
   }
   @Deactivate 
   final void deactivate() {
      logger.info("De-Activating SentinelSchedulerManager");
      try {
          // shutdown() does not wait for jobs that are running to finish.
          scheduler.shutdown();
      } catch (SchedulerException e) {
         logger.error("Exception occured while shutting down scheduler",e);
      }
      logger.info("De-Activated SentinelSchedulerManager");
   }
   
   @Override
   public void scheduleJob(JobDataMap dataMap,  JobDetail job, JobListener jobListener,
         Trigger trigger) throws SchedulerException {
      JobKey key = job.getKey();
      // Deleting first keeps scheduleJob below from failing with ObjectAlreadyExistsException when
      // the key is taken; the old job's triggers go with it.
      if(scheduler.checkExists(key)){
         scheduler.deleteJob(key);
      }
      if(dataMap != null){
         // Entries are merged into the job's own data map; an existing key is overwritten by the
         // value from dataMap.
         job.getJobDataMap().putAll(dataMap);
      }
      if(jobListener != null){
         logger.debug("Attaching listner - {} to the job - {}",jobListener.getName(),job.getKey().getName());
         // The key matcher limits the listener to this one job rather than every job.
         scheduler.getListenerManager().addJobListener(jobListener, KeyMatcher.keyEquals(key));
      }
      scheduler.scheduleJob(job, trigger);
   }

   @Override
   public void unScheduleJob(JobKey key) throws SchedulerException {
      // An absent key is not an error here, only an info log.
      if(scheduler.checkExists(key)){
         scheduler.deleteJob(key);
      }else{
         logger.info("There is no job scheduled with job key - {}",key);
      }
   }

   @Override
   public synchronized void addHolidayCalendar(HolidayCalendar holidayCal) throws SchedulerException {
      // replace=true overwrites an existing calendar of that name, and updateTriggers=true makes
      // existing triggers recompute their fire times against it.
      scheduler.addCalendar(SchedulerProperties.HOLIDAY_CALENDAR_NAME, holidayCal, true, true);
   }

   @Override
   public synchronized void addHoliday(LocalDate date) throws SchedulerException {
      // Requires addHolidayCalendar to have registered the calendar first; otherwise getCalendar
      // returns null and the next line throws NullPointerException.
      HolidayCalendar holidayCalendar = (HolidayCalendar) (scheduler.getCalendar(SchedulerProperties.HOLIDAY_CALENDAR_NAME));
      // Joda's toDate gives midnight of that day in the default time zone, and HolidayCalendar
      // excludes the whole day containing it.
      holidayCalendar.addExcludedDate(date.toDate());
      // The changed copy is registered again so the scheduler stores it and updates triggers;
      // synchronized keeps read, change and register from interleaving with other holiday calls on
      // this instance.
      addHolidayCalendar(holidayCalendar);
   }

   @Override
   public synchronized void removeHoliday(LocalDate date) throws SchedulerException {
      HolidayCalendar holidayCalendar = (HolidayCalendar) (scheduler.getCalendar(SchedulerProperties.HOLIDAY_CALENDAR_NAME));
      holidayCalendar.removeExcludedDate(date.toDate());
      addHolidayCalendar(holidayCalendar);
   }

}
