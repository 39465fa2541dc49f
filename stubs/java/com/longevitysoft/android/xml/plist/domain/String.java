package com.longevitysoft.android.xml.plist.domain;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.

public class String extends PListObject {

    private final java.lang.String value;

    public String(java.lang.String value) {
        super(PListObjectType.STRING);
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
