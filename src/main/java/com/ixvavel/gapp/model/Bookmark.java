/*
 * A bookmark row stored by ORMLite and mapped by Gson, identified by isbn, section name and
 * element id. The constructor joins these three into the key, and equals and hashCode compare the
 * same three values.
 */
package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A bookmark on one element of one section of a lane.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the three-argument constructor sets the key, so an instance made with the no-argument
     * constructor has a null id until Gson or ORMLite fills it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @SerializedName("userid")
    @DatabaseField(columnName = "userid")
    private String userId;

    @SerializedName("isbn")
    @DatabaseField(columnName = "isbn")
    private String isbn;

    @SerializedName("section")
    @DatabaseField(columnName = "section")
    private String sectionName;

    /**
     * The column and JSON name are "position", but the field holds the element id.
     */
    @SerializedName("position")
    @DatabaseField(columnName = "position")
    private int elementId;

    @SerializedName("text")
    @DatabaseField(columnName = "text")
    private String text;

    public Bookmark() {
    }

    public Bookmark(String isbn, String sectionName, int elementId) {
        this.isbn = isbn;
        this.sectionName = sectionName;
        this.elementId = elementId;
        // isbn "123", section "a.html" and element 7 give the key "123/a.html/7".
        this.id = isbn + "/" + sectionName + "/" + elementId;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getElementId() {
        return elementId;
    }

    /** The bookmarked text, shown as the bookmark's title. */
    public String getTitle() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Bookmark)) return false;
        Bookmark b = (Bookmark) other;
        // userId and text take no part, so bookmarks on the same element with different users or
        // text are equal.
        return elementId == b.elementId && eq(isbn, b.isbn) && eq(sectionName, b.sectionName);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same joined string as the key, so a null isbn or section becomes "null" in it
        // and equal bookmarks still share a hash.
        return (isbn + "/" + sectionName + "/" + elementId).hashCode();
    }

    @Override
    public String toString() {
        return "Bookmark[" + id + "]";
    }
}
