/*
 * Date helpers that give yesterday's bounds as epoch milliseconds or as default-zone strings,
 * convert UTC timestamps to Asia/Shanghai time, and choose the earlier or later of two UTC strings
 * by comparing their converted seconds.
 */
package utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {

    // 获取系统现在时间的昨天00:00:00点时间-现在时间的昨天23:59:59点时间
    public static Map getYesterdayTime() {
        // Both bounds use the JVM default zone, as the Calendar helpers do, so the strings read
        // 00:00:00 and 23:59:59 of yesterday.
        Map map = new HashMap<>();
        Long startTime = DateUtil.getBeginDayOfYesterday();
        Long endTime = DateUtil.getEndDayOfYesterday();
        DateTimeFormatter ftf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startTimeStr = ftf.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault()));
        String endTimeStr = ftf.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(endTime), ZoneId.systemDefault()));
        map.put("startTime", startTimeStr);
        map.put("endTime", endTimeStr);
        return map;
    }

    /**
     * 时间UTC格式转北京标准时间
     *
     * @param time UTC时间：2022-04-21T02:00:00Z
     * @return 北京标准时间：2022-04-21 10:00:00
     */
    public static String getUTCToBJ(String time) {
        String val = "";
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // On a parse failure, such as a missing literal T or Z, the error is printed and the
            // empty string is returned.
            Date tmp = sf.parse(time);
            //若需要北京时间格式，再转一次
            sf.applyPattern("yyyy-MM-dd HH:mm:ss");
            // Shanghai is UTC+8, so 20:30 UTC becomes 04:30 the next day.
            sf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            val = sf.format(tmp);
        } catch (Exception e) {
            System.out.println(e);
        }
        return val;
    }

    public static String getTimeToTiny(String v1, String v2) {
        String t1 = "", t2 = "";
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            t1 = getUTCToBJ(v1);
            t2 = getUTCToBJ(v2);
            // Both strings parse in the same default zone, so their order matches the UTC inputs;
            // an empty conversion makes parse throw, which returns v2.
            Long tmp1 = sf.parse(t1).getTime() / 1000;
            Long tmp2 = sf.parse(t2).getTime() / 1000;
            // Returns the original UTC text, and equal seconds give v2.
            return (tmp1 < tmp2) ? v1 : v2;
        } catch (Exception e) {
            e.printStackTrace();
            return v2;
        }
    }

    public static String getTimeToBig(String v1, String v2) {
        String t1 = "", t2 = "";
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            t1 = getUTCToBJ(v1);
            t2 = getUTCToBJ(v2);
            Long tmp1 = sf.parse(t1).getTime() / 1000;
            Long tmp2 = sf.parse(t2).getTime() / 1000;
            // A tie also gives v2, the same as in getTimeToTiny.
            return (tmp1 <= tmp2) ? v2 : v1;
        } catch (Exception e) {
            e.printStackTrace();
            return v2;
        }
    }





    public static Long getBeginDayOfYesterday() {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Subtracting a day after zeroing the time lets Calendar roll back across months, so the
        // first of a month gives the last day of the previous one.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis();
    }

    public static Long getEndDayOfYesterday() {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Milliseconds keep their current value, so the result lies inside yesterday's last
        // second, not at its start.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis();
    }
}
