package com.ixvavel.gapp.sync.action;

/**
 * Action "remove_collection_item": a lane was removed from a collection.
 */
public class RemoveCollectionItemAction extends CollectionItemAction {

    public RemoveCollectionItemAction() {
        super("remove_collection_item");
    }
}
