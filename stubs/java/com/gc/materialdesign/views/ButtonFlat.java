package com.gc.materialdesign.views;

// Stand-in for MaterialDesign's ButtonFlat (com.gc.materialdesign, not served by any registry),
// written from the project's calls: a flat button (no raised background) showing a text.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context) {
        this(context, null);
    }

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
