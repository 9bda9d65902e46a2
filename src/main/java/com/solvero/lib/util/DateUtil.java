/*
 * Formats, parses and shifts dates with SimpleDateFormat, Calendar and Date; most methods without
 * a date argument start from the current device time and default time zone. A new formatter is
 * built on each call, so no formatter instance is shared between threads. The only shared state is
 * the pair of static timestamps used by startElapsedTime and stopElapsedTime, which must be called
 * in that order. Overloads named dateWithFormat, with a capital F, pin Locale.KOREA, while those
 * named dateWithformat use the default locale.
 */
package com.solvero.lib.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
    /**
     * Shared by every caller: a second startElapsedTime before stopElapsedTime resets the start
     * for all of them.
     */
    static long _startTime;
    static long _endTime;

    //현재일자+시간 리턴
    public static String date(){
        // Goes through the lower-case-f overload, so it uses the default locale; e.g. 17:25:30 on
        // 20 May 2018 gives "20180520172530".
        return dateWithformat ("yyyyMMddHHmmss") ;
    }

    public static String dateWithFormat(Date date, String format) {

        // Locale.KOREA only changes locale-sensitive pattern letters such as month or weekday
        // names; purely numeric patterns like "yyyyMMdd" come out the same.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.KOREA);
        return sdf.format(date);

    }

    //20180520172530 -> 20180520 형태 등으로 리턴 함, example
    public static String dateStrWithformat(String dateStr,String format){

        // The input is read as yyyyMMddHHmmss; e.g. "20180520172530" with format "HH:mm" gives
        // "17:25", and a parse failure or an invalid output pattern is caught below and yields "".
        try {

            SimpleDateFormat sformat=new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = sformat.parse(dateStr);
            SimpleDateFormat output = new SimpleDateFormat(format);

            return output.format(date);

        } catch (Exception e) {

            e.printStackTrace();
            return "";

        }

    }

    /**
     * Same as dateStrWithformat but with the input pattern supplied, e.g. "2018-05-20" with
     * "yyyy-MM-dd" and "dd/MM" gives "20/05"; any parse or pattern error returns "".
     */
    public static String dateWithformat(String dateStr, String originFormat, String resultFormat){

        try {

            SimpleDateFormat sformat=new SimpleDateFormat(originFormat);
            Date date = sformat.parse(dateStr);

            SimpleDateFormat output = new SimpleDateFormat(resultFormat);

            return output.format(date);

        } catch (Exception e) {

            e.printStackTrace();
            return "";

        }

    }

    //dateformat :: "yyyyMMddHHmmss" / "yyyyMMddHHmm" / "yyyyMMdd" 과 같은 형태로 결과값 원하는 대로 설정
    public static String dateWithformat(String dateformat) {

        // Stays "" if the pattern is rejected, so an invalid dateformat returns an empty string
        // instead of throwing.
        String today = "";
        try {

            SimpleDateFormat formatter = new SimpleDateFormat(dateformat);
            Date currentTime = new Date();
            today = formatter.format(currentTime);


            return today;

        } catch (Exception e) {

            e.printStackTrace();
            return today;

        }

    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Date getDate(){
        return new Date();
    }

    public static void  startElapsedTime(){
        _startTime = System.currentTimeMillis();
    }

    public static String stopElapsedTime(){

        _endTime = System.currentTimeMillis();
        // Dividing by 1000.0 and casting truncates toward zero, e.g. 2,999 ms gives "2"; without a
        // prior startElapsedTime, _startTime is 0 and the result is the seconds since the epoch.
        long resultTime = (long)((_endTime - _startTime) / 1000.0);
        String resultTimeStr = Long.toString(resultTime);

        return resultTimeStr;

    }

    // Format : yyyy-MM-dd HH:mm:ss
    public static String dateWithFormat(String format) {

        // Unlike dateWithformat(String), an invalid pattern here throws IllegalArgumentException
        // from the SimpleDateFormat constructor.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.KOREA);
        Date date = new Date();
        return sdf.format(date);
    }

    public static long dateToMillis(String date) {
        Date _date = new Date();
        // Date.parse accepts strings such as "Mon, 1 Jan 2001 00:00:00 GMT" and throws
        // IllegalArgumentException for text it cannot read.
        return Date.parse(date);
    }

    public static String millisToDate(long millis) {
        Date date = new Date(millis);
        // FULL style with Locale.US yields weekday, month name, day and year with no time, in the
        // default time zone, e.g. millis 0 in UTC gives "Thursday, January 1, 1970".
        DateFormat dateFormat = DateFormat.getDateInstance(
                DateFormat.FULL,
                Locale.US);

        return dateFormat.format(date);
    }

    public static void lastDateOnMonth() {

        for(int i=1; i<=12; i++) {

            // Uses the fixed year 2001, which is not a leap year, so February prints as "2/28".
            Calendar calendar = new GregorianCalendar(2001, i-1, 1); //(년, 월(0~11), 일)
            int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            System.out.println(i+"/"+day);

        }

    }

    public static void totalDaysOnMonth(){

        int month=0;
        Calendar calendar = Calendar.getInstance();
        calendar.set(1999, month, 1);

        // With month 0 (January) of 1999 this is 31.
        int daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);


    }

    //현재날짜보다 하루 전날 날짜
    public static Date yesterday() {
        final Date currentTime = new Date();
        final Date date = new Date();
        // 86400000 is 24×60×60×1000 ms, a fixed 24 hours, so across a daylight-saving change the
        // clock time shifts by an hour, unlike the Calendar-based methods below.
        date.setTime(currentTime.getTime() - 86400000);
        return date;
    }

    //현재날짜보다 하루 후날 날짜
    public static Date tommrow() {
        final Date currentTime = new Date();
        return new Date(currentTime.getTime() + 86400000);
    }

    //현재날짜보다 하루 후날 날짜
    public static Date tommrow2() {
        final Calendar cal = Calendar.getInstance();
        // Adding one Calendar.DATE keeps the wall-clock time even across a daylight-saving change.
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    //(현재날짜+입력된 day)를 계산한 날짜
    public static Date dateWithDay(int day) {
        final Calendar cal = Calendar.getInstance();
        // Negative values move backwards, e.g. -7 gives the same time one week earlier.
        cal.add(Calendar.DATE, day);
        return cal.getTime();
    }

    //(현재날짜+입력된 month)를 계산한 날짜
    public static Date dateWithMonth(int month) {
        final Calendar cal = Calendar.getInstance();
        // Calendar clamps the day to the target month's length, e.g. January 31 plus 1 gives
        // February 28 or 29.
        cal.add(Calendar.MONTH, month);
        return cal.getTime();
    }

    //(현재날짜+입력된 year)를 계산한 날짜
    public static Date dateWithYear(int year) {
        final Calendar cal = Calendar.getInstance();
        // The day is clamped the same way, e.g. February 29 plus 1 year gives February 28.
        cal.add(Calendar.YEAR, year);
        return cal.getTime();
    }


    /**
     * Maps 1 (January) through 12 (December) to English names and anything else to "n/a"; this
     * index is 1-based, unlike Calendar.MONTH.
     */
    private String getMonth(int month) {
        String result = "";

        switch (month) {
            case 1:
                result = "January";
                break;
            case 2:
                result = "February";
                break;
            case 3:
                result = "March";
                break;
            case 4:
                result = "April";
                break;
            case 5:
                result = "May";
                break;
            case 6:
                result = "June";
                break;
            case 7:
                result = "July";
                break;
            case 8:
                result = "August";
                break;
            case 9:
                result = "September";
                break;
            case 10:
                result = "October";
                break;
            case 11:
                result = "November";
                break;
            case 12:
                result = "December";
                break;
            default:
                result = "n/a";
        }

        return result;
    }

    /**
     * Index 0 is Sunday through 6 Saturday, the order dayOfWeek produces; out-of-range values give
     * "n/a".
     */
    private static String getDayEng(int day) {
        String result = "";

        switch (day) {
            case 0:
                result = "Sunday";
                break;
            case 1:
                result = "Monday";
                break;
            case 2:
                result = "Tuesday";
                break;
            case 3:
                result = "Wednesday";
                break;
            case 4:
                result = "Thursday";
                break;
            case 5:
                result = "Friday";
                break;
            case 6:
                result = "Saturday";
                break;
            default:
                result = "n/a";
        }

        return result;
    }

    /**
     * Same 0..6 index as getDayEng, returning Korean weekday names.
     */
    private static String getDayKor(int day) {
        String result = "";

        switch (day) {
            case 0:
                result = "일요일";
                break;
            case 1:
                result = "월요일";
                break;
            case 2:
                result = "화요일";
                break;
            case 3:
                result = "수요일";
                break;
            case 4:
                result = "목요일";
                break;
            case 5:
                result = "금요일";
                break;
            case 6:
                result = "토요일";
                break;
            default:
                result = "n/a";
        }

        return result;
    }

    public static String dayOfWeek(final Locale locale) {

        String result = "";
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK is 1 (Sunday) .. 7 (Saturday); the tables start at 0
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Korean names are chosen only when locale is the Locale.KOREA or Locale.KOREAN constant
        // itself, compared by reference; every other locale gets English, e.g. a Wednesday gives
        // day 3 and "Wednesday".
        if (locale == Locale.KOREA || locale == Locale.KOREAN) {
            result = getDayKor(day);
        } else {
            result = getDayEng(day);
        }

        return result;
    }

    public static String dayOfWeek() {
        // Locale.US selects the English names.
        String result = dayOfWeek(Locale.US);

        return result;
    }

}
