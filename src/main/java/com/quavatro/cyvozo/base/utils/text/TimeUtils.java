package com.quavatro.cyvozo.base.utils.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    private static final Map<String, SimpleDateFormat> sDataFormats = new HashMap<String, SimpleDateFormat>();

    private TimeUtils() {
        throw new AssertionError();
    }

    /**
     * format timestamp to string with the specified format. such as "2015-02-03
     * 08:39:00"
     *
     * @param timestamp System.currentTimeMillis()
     * @param format    format string
     * @return time string
     * @see java.text.SimpleDateFormat#SimpleDateFormat(String, java.util.Locale)
     * @see java.util.Locale
     * @see java.util.Locale#getDefault()
     */
    public static String formatTimestamp(long timestamp, String format) {
        DateFormat formatter = getDateFormat(format);
        return formatter.format(timestamp);
    }

    /**
     * format time span to string. <br/>
     * <br/>
     * format string explanation: <br/>
     * 1.'d' just for day<br/>
     * 2.'h' just for hour<br/>
     * 3.'m' just for minute<br/>
     * 4.'s' just for second<br/>
     *
     * @param timeStamp time stamp
     * @param format    format string
     * @return the formated time format.
     */
    public static String formatTimeSpan(long timeStamp, String format) {
        StringBuilder builder = new StringBuilder(format);

        int len = format.length();
        // A larger unit being present makes the smaller ones show only the remainder; otherwise
        // they show the full total, e.g. 90 minutes with "mm" alone gives "90".
        boolean hasDays = format.indexOf('d') != -1;
        boolean hasHours = format.indexOf('h') != -1;
        boolean hasMinutes = format.indexOf('m') != -1;

        String time;
        // Looking at the builder, not the format, keeps indices right after a replacement changes
        // the length.
        for (int i = 0; i < len; ) {
            char c = builder.charAt(i);

            int count = 1;
            while (i + count < len && builder.charAt(i + count) == c) {
                count++;
            }

            switch (c) {
                case 'd':
                    time = zeroPad(getDays(timeStamp), count);
                    break;
                case 'h':
                    time = zeroPad(getHours(timeStamp, hasDays), count);
                    break;
                case 'm':
                    time = zeroPad(getMinute(timeStamp, hasHours), count);
                    break;
                case 's':
                    time = zeroPad(getSeconds(timeStamp, hasMinutes), count);
                    break;
                default:
                    time = null;
            }

            if (time != null) {
                builder.replace(i, i + count, time);
                // Moves past the inserted digits so they are never read as format letters.
                i += time.length();
                len = builder.length();
            } else {
                i += count;
            }
        }

        return builder.toString();
    }

    private static int getDays(long timeMillis) {
        return (int) TimeUnit.DAYS.convert(timeMillis, TimeUnit.MILLISECONDS);
    }

    private static int getHours(long timeMillis, boolean hasDays) {
        return (int) (hasDays ? TimeUnit.HOURS.convert(timeMillis - TimeUnit.DAYS.toMillis(TimeUnit.DAYS.convert(timeMillis, TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS) :
                TimeUnit.HOURS.convert(timeMillis, TimeUnit.MILLISECONDS));
    }

    private static int getMinute(long timeMillis, boolean hasHours) {
        return (int) (hasHours ? TimeUnit.MINUTES.convert(timeMillis - TimeUnit.HOURS.toMillis(TimeUnit.HOURS.convert(timeMillis, TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS) :
                TimeUnit.MINUTES.convert(timeMillis, TimeUnit.MILLISECONDS));
    }

    private static int getSeconds(long timeMillis, boolean hasMinute) {
        return (int) (hasMinute ? TimeUnit.SECONDS.convert(timeMillis - TimeUnit.MINUTES.toMillis(TimeUnit.MINUTES.convert(timeMillis, TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS) :
                TimeUnit.SECONDS.convert(timeMillis, TimeUnit.MILLISECONDS));
    }

    /**
     * Values wider than the length are not cut; negative spans keep their minus sign.
     */
    private static String zeroPad(int value, int length) {
        return String.format(Locale.getDefault(), "%0" + length + "d", value);
    }

    /**
     * The lock only guards the cache. Each caller gets its own copy of the cached
     * SimpleDateFormat, so it may be used outside the lock.
     */
    public static DateFormat getDateFormat(String format) {
        synchronized (sDataFormats) {
            SimpleDateFormat formatter = sDataFormats.get(format);
            if (formatter == null) {
                // The locale is taken when a pattern is first seen and is kept for that pattern
                // from then on.
                formatter = new SimpleDateFormat(format, Locale.getDefault());
                sDataFormats.put(format, formatter);
            }
            return (DateFormat) formatter.clone();
        }
    }
}
