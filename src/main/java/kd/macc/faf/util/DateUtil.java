/*
 * Moves a date by whole days and truncates it to midnight, using a Calendar in the default time
 * zone.
 */
package kd.macc.faf.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * 指定天数之后那天的零点，如 (2024-01-31 15:00, 1) 为 2024-02-01 00:00
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative days value moves backward and zero gives the same day's midnight. Calendar
        // carries any month or year rollover.
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
