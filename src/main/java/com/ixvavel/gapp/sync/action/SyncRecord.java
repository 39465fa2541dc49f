/*
 * Persists one sync action as a row of action_sync. The row holds the action's Gson JSON, keyed by
 * a millisecond timestamp that the constructor keeps strictly increasing within the process.
 * toAction reverses this by parsing the JSON and letting ActionFactory pick the concrete type from
 * its action field.
 */
package com.ixvavel.gapp.sync.action;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import junit.framework.Assert;

@DatabaseTable(tableName = "action_sync")
public class SyncRecord implements Serializable {

    public SyncRecord(){}

    // the last id handed out, so that records made in the same millisecond get distinct ids
    private static long lastTimestamp;

    public SyncRecord(SyncAction action) {
        synchronized (SyncRecord.class) {
            // If the clock reads 500 for two records, the second record gets 501. The lock makes
            // the read and update of lastTimestamp atomic across threads.
            this.timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            lastTimestamp = this.timestamp;
        }
        this.data = new Gson().toJson(action);
    }

    /**
     * The timestamp is the primary key, so two records with equal timestamps would collide.
     */
    @DatabaseField(columnName = "timestamp",id = true)
    protected long timestamp;

    @DatabaseField(columnName = "actionData")
    protected String data;


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public SyncAction toAction(){
        Assert.assertNotNull(this.data);
        Assert.assertNotSame("",this.data);
        JsonObject actionObject = new Gson().fromJson(this.data,
                JsonObject.class);
        return ActionFactory.parse(actionObject);
    }
}
