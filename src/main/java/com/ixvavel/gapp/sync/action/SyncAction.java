package com.ixvavel.gapp.sync.action;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user action kept in the action_sync table until it is sent to the server. The "action" name
 * tells ActionFactory which class to read it back as.
 */
public abstract class SyncAction implements Serializable {

    @SerializedName("action")
    protected String action;

    @SerializedName("timestamp")
    protected long timestamp;

    @SerializedName("timestamp_ms")
    protected long timestampMillis;

    protected SyncAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }
}
