package com.ixvavel.gapp.sync.action;

/**
 * Action "save_recent_position" on one place (isbn, section, position) of a lane.
 */
public class SaveRecentPositionAction extends LocationAction {

    public SaveRecentPositionAction() {
        super("save_recent_position");
    }
}
