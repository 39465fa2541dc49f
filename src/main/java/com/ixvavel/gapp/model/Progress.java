package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reading progress of one lane (stored by isbn): the section position, its title, and the place
 * in it as "position:elementId".
 */
public class Progress implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("position")
    private int position;

    @SerializedName("title")
    private String sectionTitle;

    @SerializedName("location")
    private String location;

    public Progress(int position, String sectionTitle) {
        this.position = position;
        this.sectionTitle = sectionTitle;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /** The place to return to: the section position and the last element id of the location. */
    public String getBookmark() {
        String element = "0";
        if (location != null && location.length() > 0) {
            element = location.substring(location.lastIndexOf(':') + 1);
        }
        return position + ":" + element;
    }
}
