package com.longevitysoft.android.xml.plist.domain;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.

public class Integer extends PListObject {

    private final java.lang.Integer value;

    public Integer(java.lang.Integer value) {
        super(PListObjectType.INTEGER);
        this.value = value;
    }

    public java.lang.Integer getValue() {
        return value;
    }
}
