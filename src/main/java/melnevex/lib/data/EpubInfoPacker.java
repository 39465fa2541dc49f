package melnevex.lib.data;

import java.io.File;

import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.FormatSource;

/**
 * Where one EPUB book lives on the device and what is known of it: the book's folder (given to
 * the reader as targetFolder), its base folder (the downloaded book.ob and the layout flags),
 * its source folder (the unpacked OPF and resources), and its EpubInfo.
 */
public class EpubInfoPacker {

    private final FormatSource issue;
    private EpubInfo epubInfo;

    public EpubInfoPacker(FormatSource issue) {
        this.issue = issue;
    }

    public FormatSource getMagazineIssueInfo() {
        return issue;
    }

    public EpubInfo getEpubInfo() {
        return epubInfo;
    }

    public void setEpubInfo(EpubInfo epubInfo) {
        this.epubInfo = epubInfo;
    }

    /** The book's folder. */
    public File getDir() {
        return ContentFiles.getEpubDirectory(issue.getIssueCode());
    }

    /** The downloaded files: book.ob and the layout flags. */
    public File getBaseDir() {
        return new File(getDir(), "base");
    }

    /** The unpacked book: the OPF file and every resource. */
    public File getSourceDir() {
        return new File(getDir(), "source");
    }
}
