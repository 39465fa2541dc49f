/*
 * Serves as the base for sync actions that point at a location given by isbn, section and
 * position, which Gson writes under those same names. Equality depends only on that location, not
 * on the concrete subclass or its action name.
 */
package com.ixvavel.gapp.sync.action;

import com.google.gson.annotations.SerializedName;

public abstract class LocationAction extends SyncAction {
    @SerializedName("isbn")
    protected String isbn;
    @SerializedName("section")
    protected String section;
    @SerializedName("position")
    protected int position;

    protected LocationAction(String action) {
        super(action);
    }

    public String getIsbn() {
        return this.isbn;
    }

    public void setIsbn(String value) {
        this.isbn = value;
    }

    public String getSection() {
        return this.section;
    }

    public void setSection(String value) {
        this.section = value;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    /**
     * Joins the fields with slashes. For example, isbn X, section ch1 and position 42 give
     * "X/ch1/42", and a null field appears as "null".
     */
    public String locationKey() {
        return isbn+"/"+section+"/"+position;
    }

    @Override
    public boolean equals(Object other){
        if (other == this) return true;
        if (other instanceof LocationAction){
            return ((LocationAction)other).locationKey().equals(this.locationKey());
        }else{
            return false;
        }
    }
}
