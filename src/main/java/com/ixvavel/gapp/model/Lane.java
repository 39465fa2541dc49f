package com.ixvavel.gapp.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One lane title (a magazine issue or book in the lane format): where its index and files are,
 * where they are kept on the device, and the reader's access to it.
 */
@DatabaseTable(tableName = "lane_info")
public class Lane implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(columnName = "isbn")
    public String isbn;

    /** The index URL (base URL + "index.json"). */
    @DatabaseField(columnName = "url")
    public String url;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "title")
    public String title;

    @DatabaseField(columnName = "subtitle")
    public String subtitle;

    @DatabaseField(columnName = "timestamp")
    public long timestamp;

    /** Access level: 0 = public sections only, above 0 = every section. */
    @DatabaseField(columnName = "permission")
    public int permission;

    @DatabaseField(columnName = "permission_code")
    public String permissionCode;

    /** Base URL of the lane's files, ending with "/". */
    @DatabaseField(columnName = "base_url")
    public String baseUrl;

    /** Folder on the device that holds the lane's files. */
    @DatabaseField(columnName = "local_dir")
    public String localDir;

    /** Seed of the device key the lane's files are encrypted with (the isbn). */
    @DatabaseField(columnName = "cipher_key")
    public String cipherKey;

    @DatabaseField(columnName = "cover_file_name")
    public String coverFileName;

    /** Last reading place, "sectionPosition:elementId". */
    @DatabaseField(columnName = "current_paragraph_id")
    public String savedLocation;

    @DatabaseField(columnName = "last_position")
    public int lastPosition;

    /** The section card selected in the lane screen (not stored). */
    public int selectedPosition = -1;

    public int getAccessLevel() {
        return permission;
    }

    public void setAccess(int level, String code) {
        this.permission = level;
        this.permissionCode = code;
    }

    public String getPermissionCode() {
        return permissionCode;
    }

    public void setPermissionCode(String code) {
        this.permissionCode = code;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Lane)) return false;
        Lane lane = (Lane) other;
        return isbn != null && isbn.equals(lane.isbn);
    }

    @Override
    public int hashCode() {
        return isbn == null ? 0 : isbn.hashCode();
    }
}
