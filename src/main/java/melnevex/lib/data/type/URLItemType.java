package melnevex.lib.data.type;

/**
 * The kinds of item the book service gives addresses for (GetItemURL sends the name).
 */
public enum URLItemType {
    Magazine,
    Book
}
