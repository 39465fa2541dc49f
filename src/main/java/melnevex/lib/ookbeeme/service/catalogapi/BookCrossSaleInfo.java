/*
 * Holds the book code of a cross-sale entry read from JSON; a missing code reads as an empty
 * string.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BookCrossSaleInfo {

    @JsonProperty("bookCode")
    private String bookCode;

    public String getBookCode() {
        return bookCode == null ? "" : bookCode;
    }
}
