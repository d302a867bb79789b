/*
 * Restart lambda that re-runs one of three composables, ReportSheet_uFdPcIQ,
 * PlanetMarkerMarquee_6a0pyJM or ProfileCardFrame_Kz89ssw, with the arguments captured when it was
 * built. Each constructor fixes kind and fills primary and secondary with the objects its target
 * needs. Later, invoke casts those objects back according to kind, so the constructor used decides
 * both the target and the types. Every branch passes the supplied composer and the saved changed
 * flags on to its target.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.TextStyle;

import com.eltatec.ui.component.main.screen.PlanetMarkerMarqueeKt;
import com.eltatec.ui.component.main.screen.ProfileCardFrameKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class BottomSheetContentLambda implements Function2 {
    // Selects which composable this restart lambda re-invokes
    public final int kind;
    public final float width;
    public final boolean enabled;
    /**
     * Holds the dismiss or click callback for kinds 0 and 2, and the TextStyle for kind 1.
     */
    public final Object secondary;
    /**
     * Holds the CoroutineScope for kind 0, the text for kind 1 and the content lambda for kind 2.
     */
    public final Object primary;
    /**
     * Changed flags from the original call; invoke sets their low bit before passing them on
     * again.
     */
    public final int changed;

    public BottomSheetContentLambda(float widthPx, boolean enabled, Function0 onClick, Function2 content, int changed) {
        this.kind = 2;
        this.width = widthPx;
        this.enabled = enabled;
        this.secondary = onClick;
        this.primary = content;
        this.changed = changed;
    }

    public BottomSheetContentLambda(String text, TextStyle textStyle, float width, boolean enabled, int changed) {
        this.kind = 1;
        this.primary = text;
        this.secondary = textStyle;
        this.width = width;
        this.enabled = enabled;
        this.changed = changed;
    }

    public BottomSheetContentLambda(CoroutineScope coroutineScope, float width, boolean enabled, Function0 onDismiss, int changed) {
        this.kind = 0;
        this.primary = coroutineScope;
        this.width = width;
        this.enabled = enabled;
        this.secondary = onDismiss;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object forceArg) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerArg;
                ((Integer) forceArg).intValue();
                // ORing in 1 sets the low bit, which Compose's changed-flag convention reads as a
                // forced call when the target is restarted.
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                ReportSheetKt.ReportSheet_uFdPcIQ((CoroutineScope) this.primary, this.width, this.enabled, (Function0) this.secondary, composer, changedFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer) composerArg;
                ((Integer) forceArg).intValue();
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                PlanetMarkerMarqueeKt.PlanetMarkerMarquee_6a0pyJM((String) this.primary, (TextStyle) this.secondary, this.width, this.enabled, composer, changedFlags);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) composerArg;
                ((Integer) forceArg).intValue();
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                ProfileCardFrameKt.ProfileCardFrame_Kz89ssw(this.width, this.enabled, (Function0) this.secondary, (Function2) this.primary, composer, changedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
