/*
 * Packages one of two composable calls, with all their arguments, as a two-argument function that
 * a recomposition scope can run again later. The constructor used sets kind: the one starting with
 * a long sets 0 and replays VoiceGuideline_b3UjSw0, and the one starting with a String sets 1 and
 * replays WikiSectionNameField. Both kinds share the same fields, so primary, secondary and extra
 * hold different types per kind and are cast back in invoke. Each replay passes the stored changed
 * value with bit 0 set, through updateChangedFlags, and passes defaults unchanged.
 */
package com.dalbenex.eltatec.ui.component.common.voice;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.text.TextStyle;

import com.eltatec.ui.component.main.screen.WikiContentsListKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class VoiceGuidelineComposable implements Function2 {
    /**
     * Picks the branch in invoke and is set only by the constructors, to 0 or 1.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ long packedValue;
    /**
     * Holds the Float level for kind 0 and the String value for kind 1; secondary and extra are
     * shared the same way, so invoke depends on kind matching what the constructor stored.
     */
    public final /* synthetic */ Object primary;
    public final /* synthetic */ Modifier modifier;
    public final /* synthetic */ float floatValue;
    public final /* synthetic */ Object secondary;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ Object extra;
    /**
     * Change mask captured from the first call; invoke ORs in 1 before each replay.
     */
    public final /* synthetic */ int changed;
    /**
     * Mask of the parameters that took their default values, handed on as is.
     */
    public final /* synthetic */ int defaults;

    public /* synthetic */ VoiceGuidelineComposable(long packedValue, Float level, Modifier modifier, float floatValue, VoiceGuidelineResting resting, boolean flag, Brush idlePulseBrush, int changed, int defaults) {
        this.kind = 0;
        this.packedValue = packedValue;
        this.primary = level;
        this.modifier = modifier;
        this.floatValue = floatValue;
        this.secondary = resting;
        this.flag = flag;
        this.extra = idlePulseBrush;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object rawComposer, Object rawFlags) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) rawComposer;
                Float level = (Float) this.primary;
                VoiceGuidelineResting resting = (VoiceGuidelineResting) this.secondary;
                Brush idlePulseBrush = (Brush) this.extra;
                ((Integer) rawFlags).intValue();
                // Setting bit 0 marks this call as a forced re-run, and the callee receives the
                // result of updateChangedFlags rather than the raw stored mask.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                VoiceGuidelineKt.VoiceGuideline_b3UjSw0(this.packedValue, level, this.modifier, this.floatValue, resting, this.flag, idlePulseBrush, composer, updateChangedFlags, this.defaults);
                return Unit.INSTANCE;
            }
            // Kind 1 and any other value land here.
            default: {
                Composer composer = (Composer) rawComposer;
                String value = (String) this.primary;
                TextStyle style = (TextStyle) this.secondary;
                Function1 onValueChange = (Function1) this.extra;
                ((Integer) rawFlags).getClass();
                // The argument order differs from the constructor: packedValue and floatValue
                // follow style, and modifier moves to just before the composer.
                WikiContentsListKt.WikiSectionNameField(value, style, this.packedValue, this.floatValue, this.flag, onValueChange, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            }
        }
    }

    public /* synthetic */ VoiceGuidelineComposable(String value, TextStyle style, long packedValue, float floatValue, Modifier modifier, boolean flag, Function1 onValueChange, int changed, int defaults) {
        this.kind = 1;
        this.primary = value;
        this.secondary = style;
        this.packedValue = packedValue;
        this.floatValue = floatValue;
        this.modifier = modifier;
        this.flag = flag;
        this.extra = onValueChange;
        this.changed = changed;
        this.defaults = defaults;
    }
}
