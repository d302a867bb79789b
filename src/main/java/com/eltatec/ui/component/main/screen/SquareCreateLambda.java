/*
 * Replays showPlainAction with the captured text and click callback when the Compose runtime
 * invokes it with a Composer, ignoring the second argument.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.screen.PlainActionContentKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Id 0 recomposes the primary button, and any other id the secondary one. Both receive
 * $$changed with bit 0 set.
 */
public final class SquareCreateLambda implements Function2 {
    public final int $id;
    public final String $text;
    public final Function0<Unit> $onClick;
    public final int $$changed;

    /**
     * i becomes $$changed and i2 becomes the branch id, so the id comes last.
     */
    public SquareCreateLambda(String str, Function0 function0, int i, int i2) {
        this.$id = i2;
        this.$text = str;
        this.$onClick = function0;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Composer, or this cast throws ClassCastException before
        // either branch runs.
        Composer composer = (Composer) obj;
        switch (this.$id) {
            case 0:
                PlainActionContentKt.showPlainAction(this.$text, this.$onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
            // Makes the same showPlainAction call as case 0, with the same text, callback and
            // change bits.
            default:
                PlainActionContentKt.showPlainAction(this.$text, this.$onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
        }
    }
}
