package com.c.a.a;

// Stand-in for the field marker of an unidentified small library (only its shrunk name com.c.a is
// known), written from the project's calls: a field carrying it takes part in the equals/hashCode of
// the base class com.c.a.c.a_2.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {
}
