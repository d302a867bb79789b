/*
 * Static helpers: createGainmap builds a platform Gainmap from a Bitmap; noOp does nothing.
 */
package com.dalbenex.eltatec.utils;

import android.graphics.Bitmap;
import android.graphics.Gainmap;

public final class GainmapFactory {
    public static Gainmap createGainmap(Bitmap bitmap) {
        return new Gainmap(bitmap);
    }

    public static void noOp() {}
}
