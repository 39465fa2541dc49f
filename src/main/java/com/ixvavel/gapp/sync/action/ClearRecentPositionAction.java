package com.ixvavel.gapp.sync.action;

/**
 * Action "clear_recent_position" on one place (isbn, section, position) of a lane.
 */
public class ClearRecentPositionAction extends LocationAction {

    public ClearRecentPositionAction() {
        super("clear_recent_position");
    }
}
