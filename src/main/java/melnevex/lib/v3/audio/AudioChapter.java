/*
 * Serializable record of one audiobook chapter: its number, remote URL, key, title, duration, byte
 * size and local file path. It is built either from explicit values or from a ChapterInfo paired
 * with a SyncPlanner. AudioDownloadManager wraps each chapter of a book in an AudioDownload.
 */
package melnevex.lib.v3.audio;

import java.io.Serializable;

import AppLog.Logger;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.SyncPlanner;

public class AudioChapter implements Serializable {
    public static final String encodedValue = "KtNTVgRc6i2ddbp5FM9IINn2slRfGnnRt60iiP5ehYk=";
    private int number;
    private String chapterUrl;
    private String mkey;
    private String title;
    private long duration;
    /**
     * Filled only through setFilePath; neither constructor sets it.
     */
    private String filePath;
    private long size;

    /**
     * Leaves title, duration, size and filePath at their defaults.
     */
    public AudioChapter(int number, String chapterUrl, String mkey) {
        this.number = number;
        this.chapterUrl = chapterUrl;
        this.mkey = mkey;
    }

    /**
     * The location and key come from the chapter info, while the title, duration and file size
     * come from the sync plan.
     */
    public AudioChapter(ChapterInfo info, SyncPlanner plan) {
        number = info.getChapter();
        chapterUrl = info.getUrl();
        mkey = info.getKey();
        title = plan.getTitle();
        duration = plan.getDuration();
        size = plan.getFileSize();
        // the key itself is kept out of the log
        Logger.log("Audio.Chapter", "[number =" + number +
                ", fileurl=" + size + ", mkey=***, title=" + title + ", duration=" +
                duration + ", size" + size + "]");
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
