/*
 * Zero-argument callback with two modes, fixed by its constructor. The Window form gives a dialog
 * window a transparent background and navigation bar. The MutableState form flips a Boolean state.
 * Both modes depend on enabled and isDark, and target is cast back to a Window or a MutableState
 * according to the variant.
 */
package com.eltatec.ui.component.main.screen;

import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.compose.runtime.MutableState;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WindowSetupAction implements Function0 {

    /* 0: set up the dialog window, 1: toggle the given state. */
    public final int variant;

    public final Object target;

    public final boolean enabled;

    public final boolean isDark;

    public WindowSetupAction(Window window, boolean enabled, boolean isDark) {
        this.variant = 0;
        this.target = window;
        this.enabled = enabled;
        this.isDark = isDark;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                Window window = (Window) this.target;
                // A null window makes the call a no-op.
                if (window != null) {
                    window.setWindowAnimations(0);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    if (this.enabled) {
                        // Color 0 is fully transparent ARGB.
                        window.setNavigationBarColor(0);
                        // The contrast setter only exists from API 29, so it is skipped on older
                        // devices.
                        if (Build.VERSION.SDK_INT >= 29) {
                            WindowEffectUtils.disableNavigationBarContrast(window);
                        }
                        View decorView = window.getDecorView();
                        // Light navigation-bar icons are requested only when isDark is false.
                        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightNavigationBars(!this.isDark);
                    }
                }
                return Unit.INSTANCE;
            default:
                // Flips the state only when enabled is true and isDark is false, so true becomes
                // false and false becomes true; any other combination leaves the state as is.
                if (this.enabled && !this.isDark) {
                    MutableState mutableState = (MutableState) this.target;
                    mutableState.setValue(!((Boolean) mutableState.getValue()));
                }
                return Unit.INSTANCE;
        }
    }

    public WindowSetupAction(boolean enabled, boolean isDark, MutableState mutableState) {
        this.variant = 1;
        this.enabled = enabled;
        this.isDark = isDark;
        this.target = mutableState;
    }
}
