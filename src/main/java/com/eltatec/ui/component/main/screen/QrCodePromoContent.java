/*
 * Replays one of two composable calls that take the same modifier and size arguments, with kind
 * choosing which, so either one can be re-invoked with a fresh composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.utils.ExtensionUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class QrCodePromoContent implements Function2 {
    // 0 recomposes the QR code promo, otherwise the point indicator.
    public final int kind;
    public final Modifier modifier;
    /**
     * A raw long handed unchanged to whichever composable kind selects; this class never reads
     * what it holds.
     */
    public final long sizeValue;
    public final int changed;
    public final int defaults;

    public QrCodePromoContent(Modifier modifier, long sizeValue, int changed, int defaults, int kind) {
        this.kind = kind;
        this.modifier = modifier;
        this.sizeValue = sizeValue;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        long sizeValue = this.sizeValue;
        Modifier modifier = this.modifier;
        switch (this.kind) {
            case 0: {
                Composer composer2 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                // Both branches build their flags the same way: changed with its lowest bit set,
                // passed through updateChangedFlags, with defaults forwarded as stored.
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                ProfileScreenKt.QrCodePromo_iJQMabo(modifier, sizeValue, composer2, updatedFlags, this.defaults);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer3 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                // Every kind other than 0, not just 1, ends up here.
                ExtensionUtilsKt.Point_iJQMabo(modifier, sizeValue, composer3, updatedFlags, this.defaults);
                return Unit.INSTANCE;
            }
        }
    }
}
