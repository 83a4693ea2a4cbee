package com.huawei.netassistant.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
 
    /** Default locale for date formatter **/
    public static final Locale DEFAULT_LOCALE = Locale.US;

    /**
     * Get SimpleDateFormat instance according to formatStyle.
     * @param formatStyle Date format style
     * @param locale new locale
     * @return formatter in DEFAULT_LOCALE if locale is null, otherwise in the default locale
     */
    public static SimpleDateFormat getDefDateFormat(String formatStyle, Locale locale) {
        return locale == null ? new SimpleDateFormat(formatStyle, DEFAULT_LOCALE)
                : new SimpleDateFormat(formatStyle);
    }

    /**
     * Return string data in current default locale according date string and its formate style.
     * @param strDate Date string
     * @param formatStyle Format style
     * @return Date string in default local
     */
    public static String getDefDateString(String strDate,
            String formatStyle) {
        // Parsing uses DEFAULT_LOCALE while output uses the device locale, so month or weekday
        // names in the pattern come out in the device language.
        final Date date = getDate(strDate, formatStyle);
        SimpleDateFormat defFormat = new SimpleDateFormat(formatStyle, Locale.getDefault());

        return defFormat.format(date);
    }

    /**
     * Get Date object according date time string and its format style.
     * @param dateTime Date time string
     * @param formatStyle Format style
     * @return Date object
     */
    public static Date getDate(String dateTime, String formatStyle) {
        Date date;
        try {
            // Null or empty input yields the current time instead of a parse.
            if (TextUtils.isEmpty(dateTime)) {
                date = new Date();
            } else {
                DateFormat sdf = getDefDateFormat(formatStyle, null);

                date = sdf.parse(dateTime);
            }
            return date;
        } catch (ParseException e) {
            // Unparseable text surfaces as an unchecked RuntimeException wrapping the
            // ParseException.
            throw new RuntimeException(e);
        }
    }

    public static int getMonthDay(String month) {
        // Expects text in "yyyy-MM" form; a leap-year February gives 29, and empty text gives the
        // length of the current month.
        return getMonthDay(getDate(month, "yyyy-MM"));
    }

    public static int getCurrentMonthDay() {
        return getMonthDay(new Date());
    }

    /**
     * Get number of days in the month of the given date.
     * @param date Specific day
     * @return Number of days in that month
     */
    public static int getMonthDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get remain millis count of today.
     * @return Remain millis count
     */
    public static long getTodayRemainMillis() {
        long nowSystemTime = System.currentTimeMillis();// ms
        // Formatting to yyyy-MM-dd and parsing back drops the time of day, leaving local midnight.
        String todayTime = getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(todayTime, "yyyy-MM-dd"));
        // ms
        long dayTime = calendar.getTimeInMillis();
        // Milliseconds per day minus time elapsed since midnight; at 18:00 this is 86,400,000 -
        // 64,800,000 = 21,600,000.
        return DateUtils.DAY_IN_MILLIS - (nowSystemTime - dayTime);
    }

    public static String getDateString(Date date, String formatStyle) {
        DateFormat sdf = getDefDateFormat(formatStyle, null);

        return sdf.format(date);
    }

}
