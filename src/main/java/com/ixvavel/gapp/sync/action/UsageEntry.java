package com.ixvavel.gapp.sync.action;

/**
 * Action "add_collection_item": a lane was added to a collection.
 */
public class UsageEntry extends CollectionItemAction {

    public UsageEntry() {
        super("add_collection_item");
    }
}
