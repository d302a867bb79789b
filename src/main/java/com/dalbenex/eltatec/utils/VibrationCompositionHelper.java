/*
 * Appends one haptic primitive to a composition.
 */
package com.dalbenex.eltatec.utils;

import android.os.VibrationEffect;

public final class VibrationCompositionHelper {
    public static VibrationEffect.Composition addClickPrimitive(VibrationEffect.Composition composition) {
        // Adds primitive id 1 at scale 1.0, the top of the 0 to 1 range. It returns what
        // addPrimitive returns, so calls can be chained.
        return composition.addPrimitive(1, 1.0f);
    }
}
