package com.ixvavel.gapp.audio.model;

import java.io.Serializable;

/**
 * One audio file of a lane section handed to AudioService: where it is, its title, and for a
 * private file (first 100,000 bytes XORed) the key to read it with.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String isbn;
    private String sectionName;
    private boolean autoPlay;
    private String path;
    private String title;
    private boolean isPrivate;
    private String key;

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
