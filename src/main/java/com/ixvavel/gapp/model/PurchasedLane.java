/*
 * A purchased_lane row filled from JSON by Gson and keyed by the server's id, holding the isbn of
 * the bought lane.
 */
package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A lane the reader bought.
 */
@DatabaseTable(tableName = "purchased_lane")
public class PurchasedLane implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "id", id = true)
    public int id;

    @SerializedName("isbn")
    @DatabaseField(columnName = "isbn")
    public String isbn;
}
