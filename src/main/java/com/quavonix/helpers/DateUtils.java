package com.quavonix.helpers;

import java.util.Date;

/**
 * Comparisons on one date. The wrapped date must not be null.
 */
public class DateUtils {

    private final Date date;

    public DateUtils( Date date ) {
        this.date = date;
    }

    /**
     * Strictly later: the same instant is not after itself.
     */
    public boolean isAfter( Date otherDate ) {
        // Compares milliseconds, so dates one millisecond apart differ; a null otherDate throws.
        return this.date.getTime() > otherDate.getTime();
    }
}
