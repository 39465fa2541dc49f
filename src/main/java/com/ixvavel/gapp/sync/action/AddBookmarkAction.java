package com.ixvavel.gapp.sync.action;

/**
 * Action "add_bookmark" on one place (isbn, section, position) of a lane.
 */
public class AddBookmarkAction extends LocationAction {

    public AddBookmarkAction() {
        super("add_bookmark");
    }
}
