/*
 * Defers either a notification mode menu item or the main ribbon as a Function2 invoked with a
 * Composer. Each of the two constructors fixes the selector and fills the same five slots. field1
 * and field2 therefore change meaning: label and icon for selector 0, backdrop state and view
 * state for selector 1.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.ui.component.main.MainBackLayerScreenKt;
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RibbonComposeLambda implements Function2 {

    // Chooses which composable invoke() renders.
    public final int selector;
    public final Object field1;
    public final Object field2;
    /**
     * Callback handed straight to the chosen composable; the menu item takes it after the flag,
     * the ribbon before it.
     */
    public final Function0 action;
    public final boolean flag;
    public final int int1;

    /**
     * Fixes selector 1, which reaches the default branch and renders MainRibbon.
     */
    public RibbonComposeLambda(ProgressiveBackdropState backdrop, ViewState viewState, Function0 onScrollToGraph,
            boolean showChatRibbon, int changed) {
        this.selector = 1;
        this.field1 = backdrop;
        this.field2 = viewState;
        this.action = onScrollToGraph;
        this.flag = showChatRibbon;
        this.int1 = changed;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        Composer composer = (Composer) object1;
        return switch (this.selector) {
            case 0 -> {
                // int1 goes through without bit 0 set, unlike the ribbon branch, which ORs in 1
                // and calls updateChangedFlags.
                AvatarActionMenuKt.NotificationModeItem((String) this.field1, (ImageVector) this.field2,
                        this.flag, this.action, composer, this.int1);
                yield Unit.INSTANCE;
            }
            default -> {
                MainBackLayerScreenKt.MainRibbon((ProgressiveBackdropState) this.field1, (ViewState) this.field2,
                        this.action, this.flag, composer, RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1));
                yield Unit.INSTANCE;
            }
        };
    }

    /**
     * Fixes selector 0; icon is the value the item case casts field2 back to as an ImageVector.
     */
    public RibbonComposeLambda(String label, ImageVector icon, boolean flag, Function0 action, int changed) {
        this.selector = 0;
        this.field1 = label;
        this.field2 = icon;
        this.flag = flag;
        this.action = action;
        this.int1 = changed;
    }
}
