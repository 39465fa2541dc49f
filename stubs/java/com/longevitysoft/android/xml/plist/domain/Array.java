package com.longevitysoft.android.xml.plist.domain;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {

    private final List<PListObject> items = new ArrayList<PListObject>();

    public Array() {
        super(PListObjectType.ARRAY);
    }

    public void add(PListObject item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public PListObject get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return items.iterator();
    }
}
