/*
 * Jackson fills the expiry date text and the remaining time, with each unit as its own int. Keys
 * missing from the reply read as 0, or null for the date. The class is Serializable, so it can be
 * passed along inside a serialized library item.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * When a library title expires: the date and the time left, split into units.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetMagazineLibraryExpiredInfo implements Serializable {
    @JsonProperty("expireDate")
    private String expireDate;
    @JsonProperty("days")
    private int days;
    @JsonProperty("hours")
    private int hours;
    @JsonProperty("minutes")
    private int minutes;
    @JsonProperty("seconds")
    private int seconds;
    @JsonProperty("milliseconds")
    private int milliseconds;

    public String getExpireDate() {
        return expireDate;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }
}
