/*
 * Static helpers for clock-style durations, date and time strings whose formatting is delegated to
 * DateTools, and whole-year age measured against the device clock.
 */
package com.cynenix.mirhythm.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与时长
 */
public class DateAndTimeUtil {

    /**
     * 秒数转 "HH:mm:ss"，如 3725 → "01:02:05"
     */
    public static String secToTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours are not wrapped at 24, so 90000 seconds gives 25, 0 and 0, formatted as
        // "25:00:00".
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * "yyyyMMdd"
     */
    public static String getDateStr(Date date) {
        return DateTools.getDateStr(date);
    }

    /**
     * "HHmmss"
     */
    public static String getTimeStr(Date date) {
        return DateTools.getTimeStr(date);
    }

    /**
     * 按出生日期算周岁（今年生日未到减一）
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH), birthMonth = birth.get(Calendar.MONTH);
        // Calendar months are zero-based in both values, so the comparison still holds; with a
        // year difference of 24 and a birthday later in the current month, the age drops to 23.
        if (nowMonth < birthMonth
                || (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A birthday in the future gives a negative difference, which is reported as 0.
        return age < 0 ? 0 : age;
    }
}
