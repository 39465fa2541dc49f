package com.ixvavel.gapp.sync.action;

/**
 * Action "remove_bookmark" on one place (isbn, section, position) of a lane.
 */
public class RemoveBookmarkAction extends LocationAction {

    public RemoveBookmarkAction() {
        super("remove_bookmark");
    }
}
