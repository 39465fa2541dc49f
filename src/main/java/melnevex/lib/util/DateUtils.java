package melnevex.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the services and the local database store them (ISO "yyyy-MM-dd'T'HH:mm:ss") and the
 * shared display formats.
 */
public final class DateUtils {

    /** The services' date form. */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    private static final String ISO_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ISO_DATE = "yyyy-MM-dd";

    private DateUtils() {
    }

    /** Now, in the services' form. */
    public static String getCurrentIsoTime() {
        return new SimpleDateFormat(ISO_TIME, Locale.US).format(new Date());
    }

    /** Today, "yyyy-MM-dd". */
    public static String getCurrentIsoDate() {
        return new SimpleDateFormat(ISO_DATE, Locale.US).format(new Date());
    }

    /** Now, as the local database stamps rows. */
    public static String getCurrentTimeStamp() {
        return getCurrentIsoTime();
    }

    public static String getCurrentDate() {
        return getCurrentIsoTime();
    }

    public static String getCurrentDateTime() {
        return getCurrentIsoTime();
    }

    /** A date in the services' form (fractions and zone ignored); null when it cannot be read. */
    public static Date parseIsoToDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(ISO_TIME, Locale.US).parse(text.length() > 19 ? text.substring(0, 19) : text);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(ISO_DATE, Locale.US).parse(text);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    /** The text read with the given format; null when it does not fit. */
    public static Date parseDate(SimpleDateFormat format, String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date in the services' form written with the given format; the text itself when it cannot be read. */
    public static String convertFormat(SimpleDateFormat format, String text) {
        Date date = parseIsoToDate(text);
        return date == null ? text : format.format(date);
    }

    /** A stored time for display, day and time. */
    public static String formatDateTime(String text) {
        return convertFormat(shortDateTimeFormat, text);
    }
}
