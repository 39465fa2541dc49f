/*
 * Bundles a download's name and file format with, optionally, its content type and the
 * IssueDownloader that performs it. refreshBook replaces that downloader with the one returned by
 * its createNext and returns the same item, so calls can be chained.
 */
package melnevex.lib.format;

import melnevex.lib.IssueDownloader;
import melnevex.lib.data.type.ContentType;

public class DownloadItem extends com.c.a.c.a_2 {
    @com.c.a.a.a_2
    private String name;
    private ContentType contentType;
    @com.c.a.a.a_2
    private FileFormat format;
    private IssueDownloader book;

    public DownloadItem(String name, ContentType contentType, IssueDownloader book, FileFormat format) {
        this.name = name;
        this.contentType = contentType;
        this.format = format;
        this.book = book;
    }

    /**
     * Leaves contentType and book null, so refreshBook throws NullPointerException until setBook
     * has been called.
     */
    public DownloadItem(String name, FileFormat format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return this.name;
    }

    public ContentType getContentType() {
        return this.contentType;
    }

    public FileFormat getFormat() {
        return this.format;
    }

    public IssueDownloader getBook() {
        return this.book;
    }

    public void setBook(IssueDownloader book) {
        this.book = book;
    }

    public DownloadItem refreshBook() {
        setBook(this.book.createNext());

        return this;
    }
}
