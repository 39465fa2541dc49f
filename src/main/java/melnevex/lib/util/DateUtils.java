package melnevex.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date text in the forms the services send (ISO 8601, UTC) and the forms the screens show.
 */
public class DateUtils {

    /**
     * The services' form, e.g. 2017-05-31T10:15:00Z.
     */
    public static final SimpleDateFormat isoFormat = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
    public static final SimpleDateFormat isoDateFormat = utc("yyyy-MM-dd");
    /**
     * Message and point dates without a zone, e.g. 2017-05-31T10:15:00.
     */
    public static final SimpleDateFormat dateTimeFormat = utc("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads ISO 8601 text with or without milliseconds and zone (no zone means UTC); null for
     * null or unreadable text.
     */
    public static Date parseIsoToDate(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().replaceAll("Z$", "+00:00");
        for (String pattern : ISO_PATTERNS) {
            try {
                SimpleDateFormat format = utc(pattern);
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * The text in the given form; null when it does not fit.
     */
    public static Date parseDate(SimpleDateFormat format, String text) {
        try {
            synchronized (format) {
                return format.parse(text);
            }
        } catch (ParseException e) {
            return parseIsoToDate(text);
        }
    }

    /**
     * Service date text (ISO) shown in the target form.
     */
    public static String convertFormat(SimpleDateFormat target, String text) {
        Date date = parseIsoToDate(text);
        if (date == null) {
            return "";
        }
        synchronized (target) {
            return target.format(date);
        }
    }

    public static String formatDateTime(String timeStamp) {
        return convertFormat(shortDateTimeFormat, timeStamp);
    }

    public static String getCurrentIsoTime() {
        synchronized (isoFormat) {
            return isoFormat.format(new Date());
        }
    }

    public static String getCurrentIsoDate() {
        synchronized (isoDateFormat) {
            return isoDateFormat.format(new Date());
        }
    }

    /**
     * Now in the services' form, as getCurrentIsoTime.
     */
    public static String getCurrentDate() {
        return getCurrentIsoTime();
    }

    public static String getCurrentTimeStamp() {
        return getCurrentIsoTime();
    }

    /**
     * Now as local time, e.g. 2017-05-31 17:15:00.
     */
    public static String getCurrentDateTime() {
        synchronized (timeStampFormat) {
            return timeStampFormat.format(new Date());
        }
    }

    /**
     * The whole days, then the hours and minutes left over, from start to end.
     */
    public static List<Long> getDurationParts(Date start, Date end) {
        List<Long> parts = new ArrayList<>();
        if (start == null || end == null) {
            return parts;
        }
        long millis = end.getTime() - start.getTime();
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(days);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        parts.add(days);
        parts.add(hours);
        parts.add(minutes);
        return parts;
    }
}
