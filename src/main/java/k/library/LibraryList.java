/*
 * Wraps the items array of a library listing; the list starts empty, so it is not null when the
 * JSON has no items field.
 */
package k.library;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class LibraryList {

    @JsonProperty("items")
    private List<LibraryItem> items = new ArrayList<>();

    public LibraryList() {

    }


    public List<LibraryItem> getItems() {
        return items;
    }
}
