package com.ixvavel.gapp.model;

import java.io.Serializable;

/**
 * An image (or other lazily loaded element) of a section page as reported by the page script:
 * its file and its box in the page.
 */
public class ArticleElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int index;
    private String src;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean plainImage;
    private boolean loaded;
    private int priority;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        this.id = index;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** A real image, not a ".___.svg" placeholder. */
    public boolean isPlainImage() {
        return plainImage;
    }

    public void setPlainImage(boolean plainImage) {
        this.plainImage = plainImage;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Distance from the top of the page, the order elements are fetched in. */
    public int getOffset() {
        return y;
    }
}
