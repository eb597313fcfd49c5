package com.fentavel.sdk.print;

import android.text.Layout;

/**
 * How Printer lays out an appended string: text size in pixels and alignment.
 */
public class PrnStrFormat {
    private int textSize = 24;
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;

    public int getTextSize() {
        return textSize;
    }

    public Layout.Alignment getAli() {
        return ali;
    }
}
