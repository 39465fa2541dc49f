/*
 * A collection row read from JSON by Gson and kept by ORMLite under its server id; with no
 * setters, its values come only from those libraries.
 */
package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A collection of lanes kept for the reader on the server ("HOME_COLLECTION" by default).
 */
@DatabaseTable(tableName = "collection")
public class Collection2 implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "id", id = true)
    private int id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Id 3 named "Home" prints as "Collection[3, Home]".
        return "Collection[" + id + ", " + name + "]";
    }
}
