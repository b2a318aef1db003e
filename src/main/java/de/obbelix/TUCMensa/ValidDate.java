package de.obbelix.TUCMensa;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The current day when meals are served, after skipping weekends and the listed holidays.
 */
public class ValidDate {
    /**
     * Starts at the current time in the default time zone.
     */
    private final Calendar calendar = new GregorianCalendar();

    /**
     * Shifts now by offset hours, then rolls forward to a serving day. Example: offset 6 on Friday
     * at 20:00 gives Saturday 02:00, which rolls to Monday 02:00.
     */
    public ValidDate(Integer offset) {
        calendar.add(Calendar.HOUR, offset);
        dateValid();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Calendar.MONTH counts from 0, so January gives 1 and December gives 12.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DATE);
    }

    /**
     * Returns a copy so callers cannot move this object's date.
     */
    public Calendar getCalClone() {
        return (Calendar) calendar.clone();
    }

    /**
     * Moves on 24 hours, then skips any weekend or holiday it lands on.
     */
    public void nextDay() {
        calendar.add(Calendar.HOUR, 24);
        dateValid();
    }

    /**
     * Each step is 24 hours, so the time of day is kept. Example: Friday 01.05.2020 is a holiday,
     * Saturday and Sunday follow, and the loop stops on Monday 04.05.2020.
     */
    private void dateValid() {
        while (isWeekend() || isHoliday())
            calendar.add(Calendar.HOUR, 24);
    }

    private boolean isWeekend() {
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            return true;
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * The list is rebuilt and parsed on every call. Only the year, month and day are compared; a
     * date outside the listed years never matches, so only weekends are skipped there.
     */
    private boolean isHoliday() {
        List<String> holidayList = new ArrayList();
        // 2019 missing
        // 2020
        holidayList.add("01.01.2020"); // Neujahr
        holidayList.add("10.04.2020"); // Karfreitag
        holidayList.add("13.04.2020"); // Ostermontag
        holidayList.add("01.05.2020"); // Tag der Arbeit
        holidayList.add("21.05.2020"); // Christi Himmelfahrt
        holidayList.add("01.06.2020"); // Pfingstmontag
        holidayList.add("03.10.2020"); // Tag der deutschen Einheit
        holidayList.add("31.10.2020"); // Reformationstag
        holidayList.add("18.11.2020"); // Buß- und Bettag
        holidayList.add("25.12.2020"); // 1. Weihnachtstag
        holidayList.add("26.12.2020"); // 2. Weihnachtstag
        // 2021
        holidayList.add("01.01.2021"); // Neujahr
        holidayList.add("02.04.2021"); // Karfreitag
        holidayList.add("05.04.2021"); // Ostermontag
        holidayList.add("01.05.2021"); // Tag der Arbeit
        holidayList.add("13.05.2021"); // Christi Himmelfahrt
        holidayList.add("24.05.2021"); // Pfingstmontag
        holidayList.add("03.10.2021"); // Tag der deutschen Einheit
        holidayList.add("31.10.2021"); // Reformationstag
        holidayList.add("17.11.2021"); // Buß- und Bettag
        holidayList.add("25.12.2021"); // 1. Weihnachtstag
        holidayList.add("26.12.2021"); // 2. Weihnachtstag
        // 2022
        holidayList.add("01.01.2022"); // Neujahr
        holidayList.add("15.04.2022"); // Karfreitag
        holidayList.add("18.04.2022"); // Ostermontag
        holidayList.add("01.05.2022"); // Tag der Arbeit
        holidayList.add("26.05.2022"); // Christi Himmelfahrt
        holidayList.add("06.06.2022"); // Pfingstmontag
        holidayList.add("03.10.2022"); // Tag der deutschen Einheit
        holidayList.add("31.10.2022"); // Reformationstag
        holidayList.add("16.11.2022"); // Buß- und Bettag
        holidayList.add("25.12.2022"); // 1. Weihnachtstag
        holidayList.add("26.12.2022"); // 2. Weihnachtstag
        // 2023
        holidayList.add("01.01.2023"); // Neujahr
        holidayList.add("07.04.2023"); // Karfreitag
        holidayList.add("10.04.2023"); // Ostermontag
        holidayList.add("01.05.2023"); // Tag der Arbeit
        holidayList.add("18.05.2023"); // Christi Himmelfahrt
        holidayList.add("29.05.2023"); // Pfingstmontag
        holidayList.add("03.10.2023"); // Tag der deutschen Einheit
        holidayList.add("31.10.2023"); // Reformationstag
        holidayList.add("22.11.2023"); // Buß- und Bettag
        holidayList.add("25.12.2023"); // 1. Weihnachtstag
        holidayList.add("26.12.2023"); // 2. Weihnachtstag
        // 2024
        holidayList.add("01.01.2024"); // Neujahr
        holidayList.add("29.03.2024"); // Karfreitag
        holidayList.add("01.04.2024"); // Ostermontag
        holidayList.add("01.05.2024"); // Tag der Arbeit
        holidayList.add("09.05.2024"); // Christi Himmelfahrt
        holidayList.add("20.05.2024"); // Pfingstmontag
        holidayList.add("03.10.2024"); // Tag der deutschen Einheit
        holidayList.add("31.10.2024"); // Reformationstag
        holidayList.add("20.11.2024"); // Buß- und Bettag
        holidayList.add("25.12.2024"); // 1. Weihnachtstag
        holidayList.add("26.12.2024"); // 2. Weihnachtstag
        // 2025
        holidayList.add("01.01.2025"); // Neujahr
        holidayList.add("18.04.2025"); // Karfreitag
        holidayList.add("21.04.2025"); // Ostermontag
        holidayList.add("01.05.2025"); // Tag der Arbeit
        holidayList.add("29.05.2025"); // Christi Himmelfahrt
        holidayList.add("09.06.2025"); // Pfingstmontag
        holidayList.add("03.10.2025"); // Tag der deutschen Einheit
        holidayList.add("31.10.2025"); // Reformationstag
        holidayList.add("19.11.2025"); // Buß- und Bettag
        holidayList.add("25.12.2025"); // 1. Weihnachtstag
        holidayList.add("26.12.2025"); // 2. Weihnachtstag
        // 2026
        holidayList.add("01.01.2026"); // Neujahr
        holidayList.add("03.04.2026"); // Karfreitag
        holidayList.add("06.04.2026"); // Ostermontag
        holidayList.add("01.05.2026"); // Tag der Arbeit
        holidayList.add("14.05.2026"); // Christi Himmelfahrt
        holidayList.add("25.05.2026"); // Pfingstmontag
        holidayList.add("03.10.2026"); // Tag der deutschen Einheit
        holidayList.add("31.10.2026"); // Reformationstag
        holidayList.add("18.11.2026"); // Buß- und Bettag
        holidayList.add("25.12.2026"); // 1. Weihnachtstag
        holidayList.add("26.12.2026"); // 2. Weihnachtstag
        // 2027
        holidayList.add("01.01.2027"); // Neujahr
        holidayList.add("26.03.2027"); // Karfreitag
        holidayList.add("29.03.2027"); // Ostermontag
        holidayList.add("01.05.2027"); // Tag der Arbeit
        holidayList.add("06.05.2027"); // Christi Himmelfahrt
        holidayList.add("17.05.2027"); // Pfingstmontag
        holidayList.add("03.10.2027"); // Tag der deutschen Einheit
        holidayList.add("31.10.2027"); // Reformationstag
        holidayList.add("17.11.2027"); // Buß- und Bettag
        holidayList.add("25.12.2027"); // 1. Weihnachtstag
        holidayList.add("26.12.2027"); // 2. Weihnachtstag
        // 2028
        holidayList.add("01.01.2028"); // Neujahr
        holidayList.add("14.04.2028"); // Karfreitag
        holidayList.add("17.04.2028"); // Ostermontag
        holidayList.add("01.05.2028"); // Tag der Arbeit
        holidayList.add("25.05.2028"); // Christi Himmelfahrt
        holidayList.add("05.06.2028"); // Pfingstmontag
        holidayList.add("03.10.2028"); // Tag der deutschen Einheit
        holidayList.add("31.10.2028"); // Reformationstag
        holidayList.add("22.11.2028"); // Buß- und Bettag
        holidayList.add("25.12.2028"); // 1. Weihnachtstag
        holidayList.add("26.12.2028"); // 2. Weihnachtstag
        // 2029
        holidayList.add("01.01.2029"); // Neujahr
        holidayList.add("30.03.2029"); // Karfreitag
        holidayList.add("02.04.2029"); // Ostermontag
        holidayList.add("01.05.2029"); // Tag der Arbeit
        holidayList.add("10.05.2029"); // Christi Himmelfahrt
        holidayList.add("21.05.2029"); // Pfingstmontag
        holidayList.add("03.10.2029"); // Tag der deutschen Einheit
        holidayList.add("31.10.2029"); // Reformationstag
        holidayList.add("21.11.2029"); // Buß- und Bettag
        holidayList.add("25.12.2029"); // 1. Weihnachtstag
        holidayList.add("26.12.2029"); // 2. Weihnachtstag
        // 2030
        holidayList.add("01.01.2030"); // Neujahr
        holidayList.add("19.04.2030"); // Karfreitag
        holidayList.add("22.04.2030"); // Ostermontag
        holidayList.add("01.05.2030"); // Tag der Arbeit
        holidayList.add("30.05.2030"); // Christi Himmelfahrt
        holidayList.add("10.06.2030"); // Pfingstmontag
        holidayList.add("03.10.2030"); // Tag der deutschen Einheit
        holidayList.add("31.10.2030"); // Reformationstag
        holidayList.add("20.11.2030"); // Buß- und Bettag
        holidayList.add("25.12.2030"); // 1. Weihnachtstag
        holidayList.add("26.12.2030"); // 2. Weihnachtstag

        // Entries must use this pattern. Parsing is lenient by default, so an impossible date
        // rolls over into the next month instead of failing.
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        for (String date : holidayList) {
            Date d;
            try {
                // An entry that cannot be parsed is skipped rather than ending the check.
                d = format.parse(date);
            } catch (ParseException e) {
                continue;
            }
            Calendar cal = new GregorianCalendar();
            if (d == null)
                continue;
            cal.setTime(d);
            // Both calendars use the default time zone, so the parsed midnight and the current
            // time fall on the same calendar day.
            if (calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
                if (calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
                    if (calendar.get(Calendar.DATE) == cal.get(Calendar.DATE))
                        return true;
        }
        return false;
    }

    /**
     * Compares calendar days only; different times on the same day count as equal.
     */
    public boolean isSame(ValidDate vd2) {
        if (this.getDay() != vd2.getDay())
            return false;
        if (this.getMonth() != vd2.getMonth())
            return false;
        return this.getYear() == vd2.getYear();
    }
}
