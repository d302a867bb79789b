/*
 * Two static helpers: one builds the predefined vibration effect with id 0, the other stops the
 * system enforcing navigation-bar contrast on a window.
 */
package com.eltatec.ui.component.main.screen;

import android.os.VibrationEffect;
import android.view.Window;

public final class WindowEffectUtils {

    public static VibrationEffect clickEffect() {
        return VibrationEffect.createPredefined(0);
    }

    /**
     * setNavigationBarContrastEnforced exists only from API 29, so callers must check the SDK
     * level first, as WindowSetupAction does.
     */
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
