/*
 * Builds the SyncAction subclass that matches a JSON object's "action" name, and stamps actions
 * with the current time in both seconds and milliseconds.
 */
package com.ixvavel.gapp.sync.action;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import junit.framework.Assert;

public class ActionFactory {

    public static SyncAction parse(JsonObject actionObject){
        String actionName = actionObject.get("action").getAsString();
        Assert.assertNotNull("action field must be not null",actionName);
        Assert.assertNotSame("action field must not empty","",actionName.trim());

        if (actionName.equals("add_bookmark")) {
            return new Gson().fromJson(actionObject, AddBookmarkAction.class);
        }else if (actionName.equals("remove_bookmark")) {
            return new Gson().fromJson(actionObject, RemoveBookmarkAction.class);
        } else if (actionName.equals("save_recent_position")) {
            return new Gson().fromJson(actionObject, SaveRecentPositionAction.class);
        } else if (actionName.equals("clear_recent_position")) {
            return new Gson().fromJson(actionObject, ClearRecentPositionAction.class);
        } else if (actionName.equals("add_collection_item")) {
            // Note that "add_collection_item" deserializes into UsageEntry rather than a class
            // named after the action.
            return new Gson().fromJson(actionObject, UsageEntry.class);
        } else if (actionName.equals("remove_collection_item")) {
            return new Gson().fromJson(actionObject, RemoveCollectionItemAction.class);
        }
        // Any unrecognised action name yields null, so callers must handle a null result.
        return null;
    }

    public static void stamp(SyncAction action){
        // Seconds come from integer division of a separate clock read, e.g. 12345 ms gives 12. The
        // two fields can therefore differ slightly.
        action.setTimestamp(Long.valueOf(System.currentTimeMillis() / 1000L).longValue());
        action.setTimestampMillis(System.currentTimeMillis());
    }
}
