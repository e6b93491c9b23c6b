/*
 * Formats the current time in the default time zone as day.month.year hour:minute. For example,
 * day 5, month 3, hour 9 and minute 7 give "5.03.YYYY 9:07".
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimestampFormatter {

    public final String formatNow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(new Date());
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0, so January gives 0 and, after the padding below, shows as
        // 01.
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        // Only month and minute are zero-padded
        month = month.length() < 2 ? "0" + month : month;
        minute = minute.length() < 2 ? "0" + minute : minute;
        // day is a String, so each char operand is appended as text rather than added as a number.
        return day + '.' + month + '.' + year + ' ' + hour + ':' + minute;
    }
}
