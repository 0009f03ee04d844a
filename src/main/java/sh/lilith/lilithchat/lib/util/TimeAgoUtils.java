/*
 * Turns epoch-millisecond times into display strings: chat labels relative to the current day,
 * full date-time text, a short date for today and a UTC timestamp for the current moment.
 * Formatters live per thread in ThreadLocal fields or are created anew in each helper call, since
 * one SimpleDateFormat cannot be shared between threads. formatChatTime compares the time with
 * midnight of today and of yesterday in the device zone to choose among clock time, a localized
 * "yesterday" label plus clock time, and a full date. getTimeAgo and formatTime only forward to
 * those methods.
 */
package sh.lilith.lilithchat.lib.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import sh.lilith.lilithchat.sdk.LocalizedStrings;

public class TimeAgoUtils {

    public static final int[] zodiacStartDays = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

    public static final String[] zodiacNames = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

    /**
     * Each thread gets its own formatter on first get(), using the default locale and time zone.
     */
    private static final ThreadLocal<DateFormat> dateTimeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }

        protected DateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };

    /**
     * Yields text shaped like yyyy-MM-ddTHH:mm:ssZ with the fields taken in UTC, the T and Z being
     * literal characters.
     */
    private static final ThreadLocal<DateFormat> utcIsoFormat = new ThreadLocal<DateFormat>() {

        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }

        protected DateFormat createFormat() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    public static String formatToday() {
        return shortDateFormat().format(new Date());
    }

    public static String formatChatTime(long time) {
        // A time of 0 means no time and gives an empty string.
        if (time == 0) {
            return "";
        }

        // 时间
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        Calendar calZreo = Calendar.getInstance();
        // The five-argument set fixes year, month, day, hour-of-day and minute, but seconds and
        // milliseconds keep the current values, hence the two lines that clear them.
        calZreo.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                calNow.get(Calendar.DATE), 0, 0);
        calZreo.set(Calendar.SECOND, 0);
        calZreo.set(Calendar.MILLISECOND, 0);

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(calZreo.getTime());
        // Subtracting a day from today's midnight gives the start of yesterday, the lower bound of
        // the "yesterday" case.
        yesterday.add(Calendar.DATE, -1);

        // With the clock at 10:00, a message at 23:30 the night before is before today's midnight
        // but not before yesterday's, so it shows the localized "yesterday" and "23:30"; one from
        // two days back shows only its date. Times from today or later show HH:mm.
        if (cal.before(calZreo)) {
            if (cal.before(yesterday)) {
                return dateOnlyFormat().format(cal.getTime());
            } else {
                return LocalizedStrings.getString("yesterday")
                        + " "
                        + timeOnlyFormat()
                        .format(cal.getTime());
            }
        } else {
            return timeOnlyFormat().format(cal.getTime());
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getTimeAgo(long time) {
        return formatChatTime(time);
    }

    public static String formatTime(long time) {
        return formatDateTime(time);
    }

    public static String formatDateTime(long time) {
        // A zero time gives an empty string, as does any formatting exception below.
        if (time == 0 || dateTimeFormat.get() == null)
            return "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            return dateTimeFormat.get().format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static SimpleDateFormat shortDateFormat() {
        // Two-digit year, month and day separated by slashes; Locale.US keeps the digits ASCII
        // whatever the device locale.
        return new SimpleDateFormat("yy/MM/dd", Locale.US);
    }

    private static SimpleDateFormat dateOnlyFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static SimpleDateFormat timeOnlyFormat() {
        return new SimpleDateFormat("HH:mm", Locale.US);
    }

    /**
     * 获取格式化后的当前公元时间
     * 格式：yyyy-MM-dd HH:mm:ss
     */
    public static String currentDateTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuffer buffer = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        // Subtracting the zone and daylight offsets shifts the local fields to UTC wall-clock
        // values: at 16:00 in a zone 8 hours ahead, the fields read 08:00.
        cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal
                .get(Calendar.DST_OFFSET)));
        int year = cal.get(Calendar.YEAR);
        // MONTH is zero-based, hence +1; %02d pads to two digits, turning 3 into "03".
        String month = String.format(Locale.US, "%02d",
                (cal.get(Calendar.MONTH) + 1));
        String day = String.format(Locale.US, "%02d",
                cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.format(Locale.US, "%02d",
                cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format(Locale.US, "%02d",
                cal.get(Calendar.MINUTE));
        String second = String.format(Locale.US, "%02d",
                cal.get(Calendar.SECOND));
        buffer.append(year);
        buffer.append("-");
        buffer.append(month);
        buffer.append("-");
        buffer.append(day);
        buffer.append(" ");
        buffer.append(hour);
        buffer.append(":");
        buffer.append(minute);
        buffer.append(":");
        buffer.append(second);
        try {
            // Parsing the built string back serves only as a format check; on failure the method
            // returns null instead of the text.
            simpleDateFormat.parse(buffer.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return buffer.toString();
    }

}
