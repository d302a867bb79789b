/*
 * Reads one fixed rounded-corner position from the window insets; Android returns null where that
 * corner has no rounding.
 */
package com.dalbenex.eltatec.ui.component.chat;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public final class ChatRoundedCornerHelper {
    public static final RoundedCorner roundedCornerOf(WindowInsets insets) {
        return insets.getRoundedCorner(3);
    }
}
