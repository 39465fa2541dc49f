package melnevex.lib.ui.touch.model;

/**
 * A title as the readers, the shelf and the trackers see it: its codes, names and the kind of
 * content it is.
 */
public interface IssueInfo {

    String getIssueCode();

    String getMagazineCode();

    String getMagazineName();

    String getName();

    String getTitle();

    String getAuthor();

    int getKind();

    String getDisplayTitleReader();

    int getMagazineIssueType();

    boolean isInvert();

    boolean isSample();
}
