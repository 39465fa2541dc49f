/*
 * Links one lane isbn to a collection; ORMLite generates the row id.
 */
package com.ixvavel.gapp.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One lane (isbn) in a collection.
 */
@DatabaseTable(tableName = "collection_item")
public class CollectionItem implements Serializable {

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * The JSON name "collection_id" and the column "collectionId" differ, so queries must use the
     * column name.
     */
    @SerializedName("collection_id")
    @DatabaseField(columnName = "collectionId")
    public int collectionId;

    @SerializedName("isbn")
    @DatabaseField(columnName = "isbn")
    public String isbn;
}
