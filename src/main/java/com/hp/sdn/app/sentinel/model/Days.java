package com.hp.sdn.app.sentinel.model;

/**
 * Days of the week; the first three letters of each name are Quartz's name of the day.
 */
public enum Days {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
