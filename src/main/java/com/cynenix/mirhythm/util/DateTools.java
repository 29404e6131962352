/*
 * Formats and parses dates with SimpleDateFormat patterns, most of them built fresh on each call.
 * getNow() is the shared clock and raises any year before 2000 to 2000; getNow(format),
 * getDate(null) and is1stLoginToday go through it. getDateStrNow and getTimeStrNow read new Date()
 * directly instead. Null or empty input gives "" or null rather than an exception.
 */
package com.cynenix.mirhythm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期操作
 */

public class DateTools {
    
    public static String mDateFormat1 = "yyyy-MM-dd";
    public static String mDateTimeFormat1 = "yyyy-MM-dd HH:mm:ss";
    public static String mDateTimeFormat2 = "yyyy/MM/dd HH:mm:ss";
    
    public static Date getNow() {
        Calendar now = Calendar.getInstance();
        // A year such as 1970 becomes 2000 with month, day and time kept, so 1970-03-05 10:00
        // becomes 2000-03-05 10:00.
        if (now.get(Calendar.YEAR) < 2000) {
            now.set(Calendar.YEAR, 2000);
        }
        return now.getTime();
    }
    public static String getNow(String format) {
        // getDateInstance returns a locale-dependent DateFormat; the cast relies on it being a
        // SimpleDateFormat, and applyPattern then replaces its pattern entirely.
        SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        df.applyPattern(format);
        return df.format(getNow());
    }
    
    /**
     * 今天是否首次登录
     */
    public static boolean is1stLoginToday() {
        // True when the stored "last_login_date" differs from today's yyyy-MM-dd text. When
        // nothing is stored, the fallback literal is compared instead.
        return !PreferenceUtil.getInstance().getDefaultString("last_login_date", "2018-07-06").equals(getNow(mDateFormat1));
    }
    
    /**
     * 
     * 功能描述：把日期转为字符串
     * @param date
     * @return
     */
    public static String getDate(Date date) {
        // A null date gives the current time rather than an exception.
        if (date==null) {
            return getNow(mDateTimeFormat1);
        }
        SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        df.applyPattern(mDateTimeFormat1);
        return df.format(date);
    }
    
    public static Date parse(String dateTimeStr) {
        return parse(dateTimeStr, mDateTimeFormat1);
    }
    
    /**
     * 将字符串转为日期
     * 功能描述：
     * @param dateTimeStr
     * @param format
     * @return
     */
    public static Date parse(String dateTimeStr,String format) {
        // Empty input and text that does not match the pattern both return null, so callers must
        // check for null.
        if (StringUtil.isEmpty(dateTimeStr)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            return sdf.parse(dateTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        } 
    }
    
    /**
     * 得到date间隔5天的日期
     * 功能描述：
     * @param date
     * @return
     */
    public static Date getNext5Day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The addition rolls over into the next month: the 28th of a 30-day month plus 5 days
        // gives the 3rd.
        c.add(Calendar.DAY_OF_MONTH, 5);
        return c.getTime();
    }


    public static String getDateStr(Date date) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(date);
    }

    public static String getDateStrNow() {
        SimpleDateFormat format = new SimpleDateFormat(mDateFormat1);
        return format.format(new Date());
    }

    public static String getTimeStrNow() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(new Date());
    }

    public static String getTimeStr(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HHmmss");
        return format.format(date);
    }

    /**
     * 
     * 功能描述：将date类型的日期转换为字符型日期（按照formater来格式化）
     * @param date
     * @param formater
     * @return
     */
    public static String formatDate(Date date,String formater){
        // A null date gives an empty string.
        if(date == null){
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(formater);
        return format.format(date);
    }

}
