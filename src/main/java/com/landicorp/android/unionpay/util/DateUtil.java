/*
 * Static helpers that format the current time, count whole days between two date strings, shift a
 * date by days, and rewrite a date or time string from one SimpleDateFormat pattern into another.
 * Every call builds its own SimpleDateFormat objects, so no formatter is shared between threads.
 * Parse failures are printed and swallowed rather than thrown, and the default time zone and
 * locale apply throughout.
 */
package com.landicorp.android.unionpay.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * 根据指定的日期格式，获取当前的系统时间
     */
    public static String getCurrentTime(String formatString) {
        SimpleDateFormat df = new SimpleDateFormat(formatString);// 设置日期格式
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return df.format(curDate);
    }

    /**
     * 获取两个日期之间的天数
     *
     * @param beginDay 开始的日期
     * @param endDay   结束的日期
     * @return 从开始日期到结束日期的天数
     */
    public static long getDaysBetween(String beginDay, String endDay, String formatString) {
        long diff;
        long days = 0;
        SimpleDateFormat df = new SimpleDateFormat(formatString);// 设置日期格式
        long bb = 0;
        try {
            // If either string fails to parse, its millisecond value stays 0, and the difference
            // is taken from that 0.
            bb = df.parse(beginDay).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long ee = 0;
        try {
            ee = df.parse(endDay).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        diff = ee - bb;//这样得到的差值是毫秒级别
        // Integer division truncates toward zero: a 36-hour gap gives 129600000 / 86400000 = 1,
        // and minus 36 hours gives -1. A one-day span that loses an hour to a daylight saving
        // change is 23 hours long, so it gives 0.
        days = diff / (1000 * 60 * 60 * 24);
        return days;
    }

    public static Calendar getCalendarOfInterval(Date nowDate, int interval) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(nowDate);
        // A negative interval moves back in time. Calendar carries across month and year ends, so
        // adding 1 to a month's last day gives the first day of the next month.
        ca.add(
                Calendar.DATE,//按天增减
                interval);//间隔天数
        return ca;
    }

    /**
     * 将日期转换成指定的格式
     *
     * @param date           原始日期
     * @param oldFormatText  原始文本的日期格式
     * @param newFormatText  需要转换的日期格式
     */
    public static String getFormattedDate(String date, String oldFormatText, String newFormatText) {
        SimpleDateFormat oldFormat = new SimpleDateFormat(oldFormatText);
        SimpleDateFormat newFormat = new SimpleDateFormat(newFormatText);

        // Stays null when the input does not match oldFormatText, so callers get null instead of
        // an exception.
        String result = null;

        try {
            result = newFormat.format(oldFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 将时间转换成指定的格式
     *
     * @param time           原始时间
     * @param oldFormatText  原始文本的时间格式
     * @param newFormatText  需要转换的时间格式
     */
    public static String getFormattedTime(String time, String oldFormatText, String newFormatText) {
        // Same parse-then-format steps as getFormattedDate. For example, "143005" with "HHmmss"
        // becomes "14:30:05" with "HH:mm:ss", and a mismatch returns null.
        SimpleDateFormat oldFormat = new SimpleDateFormat(oldFormatText);
        SimpleDateFormat newFormat = new SimpleDateFormat(newFormatText);

        String result = null;

        try {
            result = newFormat.format(oldFormat.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 将日期时间转换成指定的格式
     *
     * @param dataTime       原始日期时间
     * @param oldFormatText  原始文本的日期时间格式
     * @param newFormatText  需要转换的日期时间格式
     */
    public static String getFormattedDateTime(String dataTime, String oldFormatText, String newFormatText) {
        // Identical steps again; only the parameter names differ from the two methods above.
        SimpleDateFormat oldFormat = new SimpleDateFormat(oldFormatText);
        SimpleDateFormat newFormat = new SimpleDateFormat(newFormatText);

        String result = null;

        try {
            result = newFormat.format(oldFormat.parse(dataTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }
}
