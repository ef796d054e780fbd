/*
 * Moves the current date forward by the days still to go, gestationDays - days; for example, 280
 * and 110 give the date 170 days from today, and days above gestationDays give a past date.
 */
package com.lordetro.workstation.kaixin;

import java.util.Calendar;

/**
 * Expected delivery date from the gestational age.
 */
public class DateCalculator {
    /**
     * Today plus the days still to go (gestationDays - days), as {year, month 1-12, day}.
     */
    public int[] calculate(int days, int gestationDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, gestationDays - days);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)};
    }
}
