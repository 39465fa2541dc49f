package com.ixvavel.gapp.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvavel.gapp.database.FileManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A lane's index.json: its title and its sections in reading order.
 */
public class LaneIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("isbn")
    public String isbn;

    @SerializedName("title")
    public String title;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("cover")
    public String cover;

    @SerializedName("sections")
    public ArrayList<Section> sections = new ArrayList<Section>();

    /** Parses index.json text; null when it is not a lane index. */
    public static LaneIndex parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            LaneIndex index = new Gson().fromJson(json, LaneIndex.class);
            return (index == null || index.sections == null) ? null : index;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads a stored index.json; null when missing or unreadable. */
    public static LaneIndex load(String path) {
        return parse(FileManager.readFile(path));
    }

    public int getSectionCount() {
        return sections.size();
    }

    /** Position of the section with this file name (or id), -1 when none. */
    public int indexOfSection(String name) {
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            if (name != null && (name.equals(section.fileName) || name.equals(section.id))) {
                return i;
            }
        }
        return -1;
    }
}
