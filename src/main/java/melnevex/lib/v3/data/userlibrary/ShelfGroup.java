/*
 * Groups library entries under a title and rank, and derives up to two cover URLs from the first
 * two entries of the book list.
 */
package melnevex.lib.v3.data.userlibrary;

import java.util.List;

public class ShelfGroup {
    private String title;
    private List<UserLibraryInfo> books;
    private int rank;
    private String firstCoverUrl;
    private String secondCoverUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<UserLibraryInfo> getBooks() {
        return books;
    }

    public void setBooks(List<UserLibraryInfo> books) {
        this.books = books;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Recomputes from books on every call, overwriting any value set through setFirstCoverUrl. An
     * empty list gives an empty string, and a null list throws NullPointerException.
     */
    public String getFirstCoverUrl() {
        if (books.size() > 0) {
            firstCoverUrl = books.get(0).getCoverUrl();
        } else {
            firstCoverUrl = "";
        }
        return firstCoverUrl;
    }

    public void setFirstCoverUrl(String firstCoverUrl) {
        this.firstCoverUrl = firstCoverUrl;
    }

    /**
     * The second book's cover is used only when at least two books exist. With zero or one book,
     * the result is an empty string.
     */
    public String getSecondCoverUrl() {
        if (books.size() > 1) {
            secondCoverUrl = books.get(1).getCoverUrl();
        } else {
            secondCoverUrl = "";
        }
        return secondCoverUrl;
    }

    /**
     * A value set here lasts only until the next getSecondCoverUrl call, which recomputes it from
     * books.
     */
    public void setSecondCoverUrl(String secondCoverUrl) {
        this.secondCoverUrl = secondCoverUrl;
    }
}
