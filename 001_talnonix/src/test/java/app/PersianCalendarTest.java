/*
 * Checks how a year-day string becomes a Gregorian date: day 60 is 29 February in the leap year
 * 2024 but 1 March in 2023.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PersianCalendarTest {

    @Test
    void gregorianDateOfADayOfYearCountsGregorianMonthsAndLeapYears() {
        assertEquals("29 Feb. 2024", PersianCalendar.formatGregorianDate("2024-60"));
        assertEquals("1 Mar. 2023", PersianCalendar.formatGregorianDate("2023-60"));
        assertEquals("31 Dec. 2023", PersianCalendar.formatGregorianDate("2023-365"));
    }
}
