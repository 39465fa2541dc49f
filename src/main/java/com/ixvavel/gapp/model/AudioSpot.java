package com.ixvavel.gapp.model;

import java.io.Serializable;

/**
 * An audio or video spot of a section page, as the page script reports it: "id,url,x,y,w,h"
 * (page pixels, scaled here to screen pixels by the density).
 */
public class AudioSpot implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = "";
    private String url;
    public ArticleElement bounds = new ArticleElement();

    public AudioSpot(String spec, float density) {
        String[] parts = spec == null ? new String[0] : spec.split(",", -1);
        if (parts.length >= 2) {
            id = parts[0].trim();
            url = parts[1].trim().length() == 0 ? null : parts[1].trim();
        }
        if (parts.length >= 6) {
            try {
                bounds.setX(Math.round(Float.parseFloat(parts[2]) * density));
                bounds.setY(Math.round(Float.parseFloat(parts[3]) * density));
                bounds.setWidth(Math.round(Float.parseFloat(parts[4]) * density));
                bounds.setHeight(Math.round(Float.parseFloat(parts[5]) * density));
            } catch (NumberFormatException e) {
                // a spot without a box is still playable
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
