/*
 * Replays one of three composables from stored arguments, and the order of the constructor's
 * arguments fixes which one. A List, boolean and float give the square interaction layout; a List,
 * float and boolean give the loading animation; a boolean, float and Modifier give the voice
 * waveform. One content field holds the List or the Modifier, and invoke casts it back according
 * to kind.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.main.bottomsheet.VoiceTranscriptionSheetKt;
import com.dalbenex.eltatec.utils.AnimationUtilsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SquareInteractionLayoutContent implements Function2 {
    // 0 square interaction layout, 1 loading animation, 2 voice transcription sheet content.
    public final int kind;
    /**
     * Typed as Object so one field can carry the list for kinds 0 and 1 and the modifier for kind
     * 2. Each constructor sets kind to match the type it stores, which keeps the casts in invoke
     * valid.
     */
    public final Object content;
    public final float size;
    public final boolean enabled;
    public final int changed;

    public SquareInteractionLayoutContent(List list, boolean enabled, float size, int changed) {
        this.kind = 0;
        this.content = list;
        this.enabled = enabled;
        this.size = size;
        this.changed = changed;
    }

    public SquareInteractionLayoutContent(List list, float size, boolean enabled, int changed) {
        this.kind = 1;
        this.content = list;
        this.size = size;
        this.enabled = enabled;
        this.changed = changed;
    }

    public SquareInteractionLayoutContent(boolean enabled, float size, Modifier modifier, int changed) {
        this.kind = 2;
        this.enabled = enabled;
        this.size = size;
        this.content = modifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        boolean enabled = this.enabled;
        float size = this.size;
        int changed = this.changed;
        Object content = this.content;
        switch (this.kind) {
            case 0: {
                List messages = (List) content;
                Composer composer2 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                // Each branch passes changed through updateChangedFlags with its lowest bit set;
                // none of these three calls takes a defaults value.
                SquareInteractionLayoutKt.SquareInteractionLayout_TDGSqEk(messages, enabled, size, composer2, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                List messages2 = (List) content;
                Composer composer3 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                // The loading animation takes size before enabled, the reverse of the layout call
                // above.
                AnimationUtilsKt.LoadingAnimation(messages2, size, enabled, composer3, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            }
            default: {
                Modifier modifier = (Modifier) content;
                Composer composer4 = (Composer) composer;
                ((Integer) changedFlagsInt).getClass();
                // Kind 2 also sets the lowest changed bit.
                VoiceTranscriptionSheetKt.VoiceWaveform_Yg0u72Q(enabled, size, modifier, composer4, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
