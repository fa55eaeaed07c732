/*
 * Converts Gregorian dates, given as a year and a day of the year, to a Persian year, month and
 * day, and formats them as text. formatMySqlDateTime parses a MySQL date into that pair.
 * formatPersianDate takes the pair as a year-dayOfYear string and passes it to toPersianDate,
 * picking month names by the stored language preference. Failures are printed and reported as
 * Invalid or Invalid Date.
 */
package app;

import java.util.Calendar;

import talnonix.flashcard.Main;

public class PersianCalendar {
    /**
     * Persian month lengths walked by toPersianDate: six months of 31 days, five of 30, then 29.
     */
    private static final int[] MONTH_LENGTHS = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
    private static final String[] PERSIAN_MONTH_NAMES = {"\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
            "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f", "\u062a\u06cc\u0631",
            "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u06cc\u0648\u0631", "\u0645\u0647\u0631",
            "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc", "\u0628\u0647\u0645\u0646",
            "\u0627\u0633\u0641\u0646\u062f"};
    private static final String[] PERSIAN_MONTH_NAMES_LATIN = {"Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"};
    private static final String[] GREGORIAN_MONTH_NAMES = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};

    public static int[] getTodayYearAndDay() {
        int[] resultArray = new int[2];
        Calendar calendar = Calendar.getInstance();
        resultArray[0] = calendar.get(Calendar.YEAR);
        resultArray[1] = calendar.get(Calendar.DAY_OF_YEAR);
        return resultArray;
    }

    public static int[] getTodayPersian() {
        return toPersianDate(getTodayYearAndDay()[0], getTodayYearAndDay()[1]);
    }

    public static String formatPersianDate(String date) {
        try {
            String[] gregorianDateParts = date.split("-");
            int[] persianDateParts = toPersianDate(Integer.parseInt(gregorianDateParts[0]), Integer.parseInt(gregorianDateParts[1]));
            // With no stored language, fa is assumed and the Persian-script names are used;
            // otherwise the Latin names turn 2023-1 into 11 Dey 1401.
            if (Main.preferences.get(Constants.LANGUAGE_KEY, Constants.FARSI_LANGUAGE_CODE).equals(Constants.FARSI_LANGUAGE_CODE)) {
                return persianDateParts[2] + " " + PERSIAN_MONTH_NAMES[persianDateParts[1] - 1] + " " + persianDateParts[0];
            } else {
                return persianDateParts[2] + " " + PERSIAN_MONTH_NAMES_LATIN[persianDateParts[1] - 1] + " " + persianDateParts[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Invalid";
    }

    public static String formatGregorianDate(String date) {
        try {
            String[] dateParts = date.split("-");
            // The Gregorian calendar finds the month and day of the day of year, leap years included.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
            // For 2024-60 this yields February 29, so the result is 29 Feb. 2024; the year is
            // copied from the input text.
            calendar.set(Calendar.DAY_OF_YEAR, Integer.parseInt(dateParts[1]));
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            return day + " " + GREGORIAN_MONTH_NAMES[month] + " " + dateParts[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Invalid";
    }

    public static int[] toPersianDate(int year, int dayOfYear) {
        int[] yearMonthDayPersianArray = new int[3];
        int day;
        int year_p;
        // Tests whether the previous Gregorian year is divisible by 4: for 2024, 2023 % 4 is 3, so
        // isLeap is 0; for 2025 it is 1.
        int isLeap = (year - 1) % 4 == 0 ? 1 : 0;
        // Days up to 79 fall in Persian year year - 622. For example, 2023 day 1 gives day 287,
        // which the walk below turns into month 10, day 11 of 1401.
        if (isLeap == 0 && dayOfYear <= 79) {
            day = dayOfYear + 286;
            year_p = year - 622;
        } else if (isLeap == 1 && dayOfYear <= 79) {
            day = dayOfYear + 286 + 1;
            year_p = year - 622;
            MONTH_LENGTHS[11] = 30;
        } else {
            // Later days count from day 80: 2023 day 80 gives day 1 of month 1 in 1402.
            day = dayOfYear - 79;
            year_p = year - 621;
        }
        int month = 0;
        while (day > MONTH_LENGTHS[month]) {
            day -= MONTH_LENGTHS[month];
            month++;
            // Wraps the index back to 0 so it never runs past the last month.
            if (month == 12) {
                month = 0;
            }
        }
        yearMonthDayPersianArray[0] = year_p;
        yearMonthDayPersianArray[1] = month + 1;
        yearMonthDayPersianArray[2] = day;
        return yearMonthDayPersianArray;
    }

    public static String formatMySqlDateTime(String dateTime) {
        try {
            int[] arrayDate = parseMySqlDate(dateTime);
            return formatPersianDate(arrayDate[0] + "-" + arrayDate[1]);
        } catch (InvalidDateException e) {
            e.printStackTrace();
        }
        return "Invalid Date";
    }

    private static int[] parseMySqlDate(String mysqlDateTime) throws InvalidDateException {
        int[] arrayDate = new int[2];
        // Accepts yyyy-MM-dd with an optional space and HH:mm:ss; the time part is dropped by
        // splitting on the space.
        if (mysqlDateTime.matches("^([0-9]{4})-([0-1][0-9])-([0-3][0-9])(?:( [0-2][0-9]):([0-5][0-9]):([0-5][0-9]))?$")) {
            String date = mysqlDateTime.split(" ")[0];
            String[] dateElements = date.split("-");
            int y = Integer.parseInt(dateElements[0]);
            int month = Integer.parseInt(dateElements[1]);
            int day = Integer.parseInt(dateElements[2]);
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance is lenient, so values the pattern lets through, such as month
            // 13 or day 32, roll into later months instead of failing.
            calendar.set(y, month - 1, day);
            arrayDate[0] = calendar.get(Calendar.YEAR);
            arrayDate[1] = calendar.get(Calendar.DAY_OF_YEAR);
            return arrayDate;
        } else {
            throw new InvalidDateException("Not a standard MySQL DateTime format (yyyy-MM-dd hh-mm-ss)");
        }
    }
}
