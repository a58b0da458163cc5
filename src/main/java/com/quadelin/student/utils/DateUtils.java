package com.quadelin.student.utils;

import android.util.Pair;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class DateUtils {

    /**
     * Suffix for a day of month, 1 to 31. 11, 12 and 13 take "th"; otherwise the last digit
     * decides: 1 → "st", 22 → "nd", 23 → "rd", 30 → "th".
     */
    @NotNull public static String getOrdinalNumberSuffix(int dayOfMonth) {
        String suffix;

        if (dayOfMonth >= 11 && dayOfMonth <= 13) {
            suffix = "th";
        } else {
            switch (dayOfMonth % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        }

        return suffix;
    }

    private static String getFormattedDate(Date date, SimpleDateFormat format) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTime(date);
        // The day is read in the default time zone, the same zone the formatter uses, so the
        // suffix always matches the printed day.
        String suffix = getOrdinalNumberSuffix(calendar.get(Calendar.DAY_OF_MONTH));
        String formattedDate = format.format(date);

        // The pattern holds "%s" as quoted literal text. The formatter yields e.g. "Oct 26%s", and
        // String.format turns that into "Oct 26th".
        return String.format(formattedDate, suffix);
    }

    private static SimpleDateFormat sDayMonthFormat;

    /**
     * Format like Oct 26th
     *
     * @param date anchor day
     *
     * @return formatted date
     */
    public static String getDayMonthDateFormat(Date date) {
        if (sDayMonthFormat == null) {
            // Locale.US keeps month and day names in English to match the English suffixes. The
            // format is created lazily and reused by every call.
            sDayMonthFormat = new SimpleDateFormat("MMM d'%s'", Locale.US);
        }

        return getFormattedDate(date, sDayMonthFormat);
    }

    private static SimpleDateFormat sNamedDayMonthFormat;

    /**
     * Format day of the week and date like Oct 26th
     *
     * @param date anchor day
     *
     * @return formatted date
     */
    public static String getNamedDayMonthDateFormat(Date date) {
        if (sNamedDayMonthFormat == null) {
            sNamedDayMonthFormat = new SimpleDateFormat("EEEE, MMM d'%s'", Locale.US);
        }

        return getFormattedDate(date, sNamedDayMonthFormat);
    }

    public static String getISO8601DateString(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision only, e.g. "…T14:05Z"; seconds and milliseconds are dropped.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        return df.format(date);
    }

    /**
     * Helper function to calculate the date range for a given calendar component of a specific
     * day relative to an anchor date.
     * <p/>
     * The returned date range will represent the whole duration of the provided
     * calendar component
     *
     * @param anchorDate       anchor date
     * @param forDateComponent calendar component like Calendar.DATE, Calendar.WEEK_OF_MONTH, etc.
     * @param offsetInDates    0 - for anchor date, 1 - current date plus 1 calendarComponent, -2 -
     *                         anchor date minus 2 calendarComponent
     *
     * @return a date range of provided calendar component that is relatively different by value
     * from the anchor date
     */
    private static Pair<Date, Date> getDatesWithRangeRelativeTo(Date anchorDate,
                                                                int forDateComponent,
                                                                int offsetInDates) {
        // Ordered from coarsest to finest. The loop below walks the list from the end, resetting
        // every component finer than the requested one.
        final int[] allSupportedDateComponents = new int[]{Calendar.MONTH, Calendar.DATE, Calendar.WEEK_OF_MONTH, Calendar.DAY_OF_WEEK,
                                                           Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
                                                          };

        // Uses the default time zone and locale, so range boundaries fall on local midnights. Weeks
        // start on Monday in every locale, so a Sunday belongs to the week that ends on it.
        Calendar calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(anchorDate);

        // set to the minimum all of the anchor calendar components after the 'forDateComponent' specifies
        boolean validMatch = false;
        for (int i = allSupportedDateComponents.length - 1; i >= 0; --i) {
            if (forDateComponent == allSupportedDateComponents[i]) {
                validMatch = true;
                break;
            } else {
                int value = calendar.getActualMinimum(allSupportedDateComponents[i]);
                if (allSupportedDateComponents[i] == Calendar.DAY_OF_WEEK) {
                    value = Calendar.MONDAY; // set it to monday, otherwise it will be sunday because it has actual minimum as sunday...
                }
                calendar.set(allSupportedDateComponents[i], value);
            }
        }

        // Any component not in the list, such as Calendar.YEAR, ends here.
        if (!validMatch) {
            // calendar component was not found
            throw new RuntimeException("Passed calendar component is not supported.");
        }

        // the offset is applied before taking the start of the range
        calendar.add(forDateComponent, offsetInDates);
        Date from = calendar.getTime();
        // For WEEK_OF_MONTH the range starts at a Monday 00:00:00.000 and ends 1 ms before the
        // following Monday, at Sunday 23:59:59.999.
        calendar.add(forDateComponent, 1);
        // subtract 1ms because otherwise the date range will appear larger than it should be
        calendar.add(Calendar.MILLISECOND, -1);
        Date to = calendar.getTime();

        return new Pair<>(from, to);
    }

    public static Pair<Date, Date> getDatesForThisWeek() {
        final int week = Calendar.WEEK_OF_MONTH;
        final Date now = new Date();
        final int thisWeek = 0;

        return getDatesWithRangeRelativeTo(now, week, thisWeek);
    }

    /**
     * Parse a String that is formatted as follows yyyy-MM-dd'T'HH:mm:ss.SSS'Z', in GMT.
     *
     * @param dateString String to parse.
     *
     * @return parsed Date.
     *
     * @throws ParseException if the string can't be parsed.
     */
    public static Date parseDateString(String dateString) throws ParseException {
        // Server timestamps end in a literal Z and are read as GMT.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        return parseDateString(dateString, tz);
    }

    public static Date parseDateString(String dateString, TimeZone tz) throws ParseException {
        // 'Z' is quoted, so it is matched as a letter, not as a zone; the zone comes only from tz.
        // Milliseconds are required, and a string without ".SSS" throws ParseException.
        SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
        df.setTimeZone(tz);

        return df.parse(dateString);
    }


    // @returns < 0 if dateA < dateB
    //			0 if dateA.equalsToDate(dateB)
    //			> 0 if dateA > dateB
    public static int compareDatesForEqualDay(final Date dateA, final Date dateB) {
        // Compares calendar days in the default time zone and ignores the time of day. Returns
        // exactly -1, 0 or 1.
        Calendar calA = new GregorianCalendar();
        calA.setTime(dateA);
        Calendar calB = new GregorianCalendar();
        calB.setTime(dateB);

        boolean yearEq = (calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR));
        boolean monthEq = (calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH));
        boolean dayEq = (calA.get(Calendar.DAY_OF_MONTH) == calB.get(Calendar.DAY_OF_MONTH));
        boolean eq = (yearEq && monthEq && dayEq);


        boolean yearLess = (calA.get(Calendar.YEAR) < calB.get(Calendar.YEAR));
        boolean monthLess = (calA.get(Calendar.MONTH) < calB.get(Calendar.MONTH));
        boolean dayLess = (calA.get(Calendar.DAY_OF_MONTH) < calB.get(Calendar.DAY_OF_MONTH));
        // Year decides first. Month only counts when the years match, and day only when both year
        // and month match.
        boolean less = (yearLess || (yearEq && (monthLess || (monthEq && dayLess))));

        return (eq) ? 0 : ((less) ? -1 : 1);
    }
}
