/*
 * Checks how ValidDate maps an hour offset from now to a serving day: weekends and the listed
 * holidays are skipped, nextDay moves to the following serving day, and isSame compares only day,
 * month and year. Target dates are reached through hoursTo, so the tests hold whatever the current
 * date is.
 */
package de.obbelix.TUCMensa;

import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValidDateTest {
    /** ValidDate starts now: the offset in hours from now to half past that hour of that day. */
    private static int hoursTo(int year, int month, int day, int hour) {
        // GregorianCalendar months start at 0, hence month - 1. Truncating the division lands up
        // to an hour before the target, so aiming at half past keeps the result in the intended
        // day.
        long millis = new GregorianCalendar(year, month - 1, day, hour, 30).getTimeInMillis() - System.currentTimeMillis();
        return (int) (millis / 3_600_000);
    }

    private static ValidDate at(int year, int month, int day, int hour) {
        return new ValidDate(hoursTo(year, month, day, hour));
    }

    private static void assertDay(String expected, ValidDate date) {
        assertEquals(expected, date.getDay() + "." + date.getMonth() + "." + date.getYear());
    }

    @Test
    public void skipsWeekendsAndListedHolidays() {
        assertDay("24.3.2027", at(2027, 3, 24, 12));
        // Saturday, Sunday and Easter Monday.
        assertDay("30.3.2027", at(2027, 3, 27, 12));
        // Good Friday, then the same.
        assertDay("30.3.2027", at(2027, 3, 26, 12));
    }

    @Test
    public void offsetIsInHours() {
        assertDay("24.3.2027", new ValidDate(hoursTo(2027, 3, 24, 22)));
        // hoursTo lands between 21:30 and 22:30 on the 24th; three hours more pass midnight into
        // the 25th.
        assertDay("25.3.2027", new ValidDate(hoursTo(2027, 3, 24, 22) + 3));
    }

    @Test
    public void nextDaySkipsToTheNextServingDay() {
        ValidDate date = at(2027, 3, 24, 12);
        date.nextDay();
        assertDay("25.3.2027", date);
        date.nextDay();
        // From the 25th, nextDay skips Good Friday, the weekend and Easter Monday.
        assertDay("30.3.2027", date);
    }

    @Test
    public void isSameComparesDaysOnly() {
        // Same day at different hours counts as the same.
        assertTrue(at(2027, 3, 24, 8).isSame(at(2027, 3, 24, 20)));
        assertFalse(at(2027, 3, 24, 12).isSame(at(2027, 3, 25, 12)));
        assertFalse(at(2027, 2, 24, 12).isSame(at(2027, 3, 24, 12)));
        assertFalse(at(2027, 3, 24, 12).isSame(at(2028, 3, 24, 12)));
    }
}
