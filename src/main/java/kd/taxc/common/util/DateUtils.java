package kd.taxc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers; a null date gives null.
 */
public class DateUtils {

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Calendar months: the 31st plus one month gives the last day of a shorter month.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Cuts the date to what the pattern keeps, e.g. "yyyy-MM-dd" drops the time.
     */
    public static Date trunc(Date date, String pattern) {
        return parse(format(date, pattern), pattern);
    }

    /**
     * The same month and day in the given year; a month's last day stays its last day
     * (2025-02-28 gives 2028-02-29, 2024-02-29 gives 2026-02-28).
     */
    public static Date setYear(Date date, int year) {
        if (date == null || !isMonthEndDay(date)) {
            return set(date, Calendar.YEAR, year);
        }
        return getLastDateOfMonth(set(set(date, Calendar.DAY_OF_MONTH, 1), Calendar.YEAR, year));
    }

    public static boolean isMonthEndDay(Date date) {
        Calendar calendar = calendar(date);
        return calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : set(date, Calendar.DAY_OF_MONTH, calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * The common part {later begin, earlier end} of two periods, or null when they do not meet. A
     * null bound is open.
     */
    public static Date[] getIntersectionDate(Date begin1, Date end1, Date begin2, Date end2) {
        Date begin = begin1 == null || (begin2 != null && begin2.after(begin1)) ? begin2 : begin1;
        Date end = end1 == null || (end2 != null && end2.before(end1)) ? end2 : end1;
        if (begin != null && end != null && begin.after(end)) {
            return null;
        }
        return new Date[]{begin, end};
    }

    /**
     * Parses "yyyy-MM-dd"; blank or unparsable text gives null.
     */
    public static Date stringToDate2(String text) {
        return text == null || text.trim().isEmpty() ? null : parse(text.trim(), "yyyy-MM-dd");
    }

    /**
     * True when the two closed periods overlap.
     */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return getIntersectionDate(start1, end1, start2, end2) != null;
    }

    private static Date parse(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Date set(Date date, int field, int value) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.set(field, value);
        return calendar.getTime();
    }
}
