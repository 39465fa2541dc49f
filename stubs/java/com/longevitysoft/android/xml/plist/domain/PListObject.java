package com.longevitysoft.android.xml.plist.domain;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.
// A value of the tree; true/false, real, date and data values carry only their type here.

public class PListObject {

    private final PListObjectType type;

    public PListObject(PListObjectType type) {
        this.type = type;
    }

    public PListObjectType getType() {
        return type;
    }
}
