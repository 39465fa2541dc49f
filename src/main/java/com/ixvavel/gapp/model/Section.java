package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One section of a lane as listed in index.json: a web page (fileName is its HTML file), or a
 * photo page (type "photo": imageFileName, caption in description, optional mediaFileName), "public"
 * or "private".
 */
public class Section implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("description")
    public String description;

    /** "article" or "hero" (web pages), or "photo" (a photo page). */
    @SerializedName("type")
    public String type;

    /** Thumbnail shown in the lane screen, relative to the lane's base URL and local folder. */
    @SerializedName("image")
    public String image;

    /** File of this section, relative to the lane's base URL and local folder. */
    @SerializedName(value = "file", alternate = {"fileName", "name", "path"})
    public String fileName;

    /** "public" or "private". */
    @SerializedName(value = "access", alternate = {"visibility", "permission"})
    public String access = "public";

    /** The photo of a photo page. */
    @SerializedName("imageFileName")
    public String imageFileName;

    /** Audio or video played from a photo page. */
    @SerializedName("mediaFileName")
    public String mediaFileName;

    /** Extra files of a web page (a manifest path), fetched with it. */
    @SerializedName("resourcePath")
    public String resourcePath;

    /** Files of a photo page, downloaded as they are. */
    @SerializedName("primaryResource")
    public String primaryResource;

    @SerializedName("secondaryResource")
    public String secondaryResource;

    public boolean isPrivate() {
        return "private".equalsIgnoreCase(access);
    }

    /** Stored on the device as downloaded (no encrypted page): the photo pages. */
    public boolean isPlain() {
        return hasResources();
    }

    public boolean isImageSection() {
        return "photo".equalsIgnoreCase(type);
    }

    public boolean isImageOnly() {
        return isImageSection() && (description == null || description.trim().length() == 0);
    }

    public boolean hasPhotoView() {
        return isImageSection();
    }

    public boolean hasResources() {
        return primaryResource != null && primaryResource.trim().length() > 0;
    }
}
