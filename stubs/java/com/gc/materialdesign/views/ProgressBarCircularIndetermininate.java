package com.gc.materialdesign.views;

// Stand-in for MaterialDesign's ProgressBarCircularIndetermininate (com.gc.materialdesign, not
// served by any registry), written from the project's calls: the platform's spinning circle.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndetermininate extends ProgressBar {

    public ProgressBarCircularIndetermininate(Context context) {
        this(context, null);
    }

    public ProgressBarCircularIndetermininate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
