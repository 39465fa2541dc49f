/*
 * Base for actions that name one lane and one collection. Gson writes isbn and collection_id next
 * to the action name and timestamps from SyncAction, and subclasses only supply the action name.
 */
package com.ixvavel.gapp.sync.action;

import com.google.gson.annotations.SerializedName;

/**
 * An action on one lane (isbn) of one collection.
 */
public abstract class CollectionItemAction extends SyncAction {

    @SerializedName("isbn")
    protected String isbn;

    /**
     * An int, so an action whose collection was never set is written with collection_id 0.
     */
    @SerializedName("collection_id")
    protected int collectionId;

    protected CollectionItemAction(String action) {
        super(action);
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }
}
