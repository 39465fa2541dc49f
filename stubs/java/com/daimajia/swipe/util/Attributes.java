package com.daimajia.swipe.util;

// Stand-in for daimajia's AndroidSwipeLayout (com.daimajia.swipe, not served by any registry),
// written from the project's calls: the adapter's open mode (one open row at a time, or many).

public class Attributes {

    public enum Mode {
        Single, Multiple
    }
}
