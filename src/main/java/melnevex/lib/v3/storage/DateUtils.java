/*
 * Static date helpers: one counts whole days between two instants, the other rewrites a date
 * string from one pattern to another.
 */
package melnevex.lib.v3.storage;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public DateUtils() {
    }

    public static int daysBetween(Date startDate, Date endDate) {
        long start = startDate.getTime();
        long end = endDate.getTime();
        // 86,400,000 ms is 24 hours, and the division truncates toward zero. For example, 36 hours
        // gives 1, and an end 36 hours before the start gives -1.
        return (int)((end - start) / 86400000L);
    }

    public static String reformatDate(String dateString, String fromPattern, String toPattern) {
        // Built outside the try, so an invalid fromPattern throws to the caller. A parse failure
        // or an invalid toPattern only prints a stack trace and returns the input unchanged.
        SimpleDateFormat fromFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String toDateTime = dateString;

        try {
            Date from = fromFormat.parse(dateString);
            SimpleDateFormat toFormat = new SimpleDateFormat(toPattern, Locale.getDefault());
            // If the formatted result is empty, the original string is kept.
            toDateTime = toFormat.format(from) != null && !TextUtils.isEmpty(toFormat.format(from)) ? toFormat.format(from) : toDateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toDateTime;
    }
}
