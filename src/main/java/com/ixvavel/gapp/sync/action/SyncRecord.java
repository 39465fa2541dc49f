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

    public SyncRecord(SyncAction action) {
        this.timestamp = System.currentTimeMillis();
        this.data = new Gson().toJson(action);
    }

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
