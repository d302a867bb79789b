/*
 * Applies one captured float when invoked: mode 0 writes it into a float state, and any other mode
 * sets the page theme blend on the shared SolarThemeController.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableFloatState;

import com.dalbenex.eltatec.ui.component.main.screen.tree.PageTheme;
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PageThemeLambda implements Function0 {
    public final int mode;
    public final float value;
    public final Object target;

    /**
     * target must be a MutableFloatState for mode 0 and a PageTheme, possibly null, for the other
     * modes.
     */
    public PageThemeLambda(float value, Object target, int mode) {
        this.mode = mode;
        this.value = value;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                ((MutableFloatState) this.target).setFloatValue(this.value);
                return Unit.INSTANCE;
            }
            default: {
                PageTheme resolved = (PageTheme) this.target;
                SolarThemeController controller = SolarThemeController.INSTANCE;
                controller.setPageThemeBlend$app_release(this.value);
                // Once fully blended out with no theme to show, clear the displayed one
                if (resolved == null && this.value == 0f) {
                    controller.setDisplayedPageTheme$app_release(null);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
