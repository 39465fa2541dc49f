/*
 * Formats times for display: millisecond durations become mm:ss or hh:mm:ss, and the current local
 * time, date and timestamp are read through android.text.format.Time in the device's time zone.
 */
package melnevex.lib.audio.player;

import android.text.format.Time;

public class TimeFormatter {
    public TimeFormatter() {
    }

    /**
     * Hours are not wrapped, and the hour field appears only when above zero. Example: 3725000 ms
     * gives 1 h, 2 min, 5 s, so "01:02:05"; 125000 ms gives "02:05".
     */
    public String formatDuration(int millis) {
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000 % 60;
        int hours = millis/3600000;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes , seconds) : String.format("%02d:%02d", minutes,seconds);
    }
    /**
     * Same arithmetic in long, for durations too large for int.
     */
    public String formatDuration(long millis) {
        long seconds = millis / 1000 % 60;
        long minutes = millis / 60000 % 60;
        long hours = millis/3600000;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes , seconds) : String.format("%02d:%02d", minutes,seconds);
    }


    public String currentTime(){
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
       // %k is the 24-hour hour, padded with a space.
       return now.format("%k:%M");
    }

    public String  currentDate(){
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String day = now.monthDay + "";
        // Time.month is zero-based
        String month = (now.month + 1) + "";
        String year = now.year + "";
        String formattedDate = day + "/" + month + "/" + year;
        // formattedDate holds no % codes, so format returns it as built: d/m/yyyy without zero
        // padding.
        return now.format(formattedDate);
    }

    public String currentTimestamp(){
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // Milliseconds are always written as .000.
        return now.format("%Y-%m-%d %H:%M:%S.000");

    }


}
