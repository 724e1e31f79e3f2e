/*
 * Checked exception, declared by calendar lookups, carrying only a message.
 */
package com.gallarel.engine.foundation.calendar;

public class CalendarNotExist extends Exception {
    public CalendarNotExist(String message) {
        super(message);
    }
}
