package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A subscription of the reader to one brand, valid from start_time to end_time (UTC, in the text form of
 * CommonUtils.getUtcTimestamp).
 */
@DatabaseTable(tableName = "subscription")
public class BookmarkEntity implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "id", id = true)
    public int id;

    @SerializedName("brand_id")
    @DatabaseField(columnName = "brand_id")
    public int brandId;

    @SerializedName("start_time")
    @DatabaseField(columnName = "start_time")
    public String startTime;

    @SerializedName("end_time")
    @DatabaseField(columnName = "end_time")
    public String endTime;
}
