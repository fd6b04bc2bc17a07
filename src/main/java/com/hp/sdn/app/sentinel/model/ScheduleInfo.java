package com.hp.sdn.app.sentinel.model;

import java.util.EnumSet;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * When a policy applies: from a start date to an end date (or for ever), on some days of the week,
 * from a time to a time of the day (or all day).
 */
public class ScheduleInfo {

    private final LocalDate startDate;
    private final LocalDate endDate;
    private final LocalTime fromTime;
    private final LocalTime toTime;
    private final boolean allDay;
    private final EnumSet<Days> daysOfWeek;

    /**
     * @param endDate the last day, or null for no end date
     */
    public ScheduleInfo(LocalDate startDate, LocalDate endDate, LocalTime fromTime, LocalTime toTime,
                        boolean allDay, EnumSet<Days> daysOfWeek) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.allDay = allDay;
        this.daysOfWeek = daysOfWeek;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public boolean noEndDate() {
        return endDate == null;
    }

    public LocalTime getFromTime() {
        return fromTime;
    }

    public LocalTime getToTime() {
        return toTime;
    }

    public boolean allDay() {
        return allDay;
    }

    public EnumSet<Days> getDaysOfWeek() {
        return daysOfWeek;
    }
}
