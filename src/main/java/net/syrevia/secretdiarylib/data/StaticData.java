package net.syrevia.secretdiarylib.data;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts and day timestamps shared by the editor and the calendar.
 */
public class StaticData {

    private static final String PARSED_DATE_FORMAT = "EEEE, d MMMM yyyy";
    private static final String CALENDAR_DATE_FORMAT = "dd/MM/yyyy";

    private StaticData() {
    }

    /**
     * The editor's date label, e.g. "Monday, 3 March 2025".
     */
    public static String getParsedDate(Date date, Locale locale) {
        return new SimpleDateFormat(PARSED_DATE_FORMAT, locale).format(date);
    }

    /**
     * The twelve month names; the index is Calendar.MONTH.
     */
    public static String[] getMonthsArray(Locale locale) {
        return Arrays.copyOf(new DateFormatSymbols(locale).getMonths(), 12);
    }

    /**
     * The day of date, at midnight, as epoch milliseconds in a String.
     */
    public static String getDateTimeStamp(Date date, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * @param date a day written as dd/MM/yyyy
     */
    public static String getDateTimeStamp(String date, Locale locale) {
        try {
            return getDateTimeStamp(new SimpleDateFormat(CALENDAR_DATE_FORMAT, locale).parse(date), locale);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
