/*
 * Defers one of three single-string composables as a Function2 that Compose calls with a Composer:
 * the avatar menu text, a ribbon alert card or the online-mode location permission effect. Only
 * the first invoke argument is read.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.RibbonAlertCardKt;
import com.dalbenex.eltatec.ui.component.main.layout.TabRowKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RibbonAlertLambda implements Function2 {

    // Chooses which composable invoke() renders.
    public final int selector;
    public final String text;
    public final int int1;

    /**
     * Parameter order differs from field order: flags fills int1 and kind becomes the selector.
     * For example, (text, 4, 1) renders RibbonAlertCard with updateChangedFlags(5).
     */
    public RibbonAlertLambda(String text, int flags, int kind) {
        this.selector = kind;
        this.text = text;
        this.int1 = flags;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        Composer composer = (Composer) object1;
        return switch (this.selector) {
            // The avatar menu text gets int1 without bit 0 set.
            case 0 -> {
                AvatarActionMenuKt.AvatarMenuText(this.text, composer, this.int1);
                yield Unit.INSTANCE;
            }
            case 1 -> {
                RibbonAlertCardKt.RibbonAlertCard(this.text, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1));
                yield Unit.INSTANCE;
            }
            // Selector 2 and every unlisted value call OnlineModeLocationPermissionEffect with the
            // same arguments.
            case 2 -> {
                TabRowKt.OnlineModeLocationPermissionEffect(this.text, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1));
                yield Unit.INSTANCE;
            }
            default -> {
                TabRowKt.OnlineModeLocationPermissionEffect(this.text, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1));
                yield Unit.INSTANCE;
            }
        };
    }
}
