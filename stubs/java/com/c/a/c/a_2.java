package com.c.a.c;

// Stand-in for the base class of an unidentified small library (only its shrunk name com.c.a is
// known), written from the project's calls: subclasses are equal when they are of the same class and
// every field marked with @com.c.a.a.a_2 (in the class and its superclasses) is equal; hashCode is
// built from the same fields.

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class a_2 {

    private List<Object> markedValues() {
        List<Object> values = new ArrayList<Object>();
        for (Class<?> c = getClass(); c != null && c != a_2.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(com.c.a.a.a_2.class)) {
                    field.setAccessible(true);
                    try {
                        values.add(field.get(this));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return markedValues().equals(((a_2) other).markedValues());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(markedValues().toArray());
    }
}
