package com.dalbenex.eltatec.ui.component.common;

import android.view.Window;

public final class HdrHeadroomSetter {

    /** Asks the display for an HDR headroom of 2.0 for this window. */
    public static void applyHdrHeadroom(Window window) {
        // Window.setDesiredHdrHeadroom exists only from API level 35. On older releases this call
        // fails with NoSuchMethodError.
        window.setDesiredHdrHeadroom(2.0F);
    }
}
