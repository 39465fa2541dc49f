package org.toolkit.util;

// Stand-in for a small utility library no registry serves, written from the project's calls.

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
