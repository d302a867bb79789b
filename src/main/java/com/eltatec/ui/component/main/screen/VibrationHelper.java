/*
 * Static helpers that build haptic settings step by step: a fresh VibrationAttributes builder,
 * that builder with its usage set, and a composition with a click primitive appended.
 */
package com.eltatec.ui.component.main.screen;

import android.os.VibrationAttributes;
import android.os.VibrationEffect;

public final class VibrationHelper {
    public static VibrationAttributes.Builder createAttributesBuilder() {
        return new VibrationAttributes.Builder();
    }

    // 18 is VibrationAttributes.USAGE_TOUCH.
    public static VibrationAttributes.Builder withUsage(VibrationAttributes.Builder builder) {
        return builder.setUsage(18);
    }

    // 1 is VibrationEffect.Composition.PRIMITIVE_CLICK.
    public static VibrationEffect.Composition addPrimitive(VibrationEffect.Composition composition) {
        // 0.8f is the primitive's scale on the 0 to 1 range, so the click plays below full
        // strength.
        return composition.addPrimitive(1, 0.8f);
    }

    public static void doNothing() {
    }
}
