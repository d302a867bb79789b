/*
 * Small callback that writes one fixed value into a captured MutableState, with kind picking the
 * value. The state is untyped here, so callers must pair each kind with a state of the matching
 * type.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateSetterAction implements Function0 {
    // Selects which value is written into the state
    public final int kind;
    public final MutableState state;

    /**
     * Kinds map as follows: 0 writes TakePhase.Recording and 3 writes 0f. Kinds 1, 5, 7, 9, 11 and
     * 12 write true, while 2, 4, 6, 8, 10, 13 and any other value write false. For example, kind
     * 12 writes true even though it is even, and kind 14 or -1 falls to the default and writes
     * false.
     */
    public StateSetterAction(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Kinds that write the same value have the same effect, so changing one case alters only
        // the callers that pass that exact kind.
        switch (this.kind) {
            case 0:
                float guidelineGutter = VoiceTranscriptionSheetKt.getGuidelineGutter();
                this.state.setValue(TakePhase.Recording);
                return Unit.INSTANCE;
            case 1:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 3:
                // The only numeric write; the state given with kind 3 must hold a Float.
                this.state.setValue(Float.valueOf(0.0f));
                return Unit.INSTANCE;
            case 4:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 5:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 6:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 7:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 8:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 9:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 10:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 11:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 12:
                float guidelineGutter2 = VoiceTranscriptionSheetKt.getGuidelineGutter();
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 13:
                float guidelineGutter3 = VoiceTranscriptionSheetKt.getGuidelineGutter();
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                float guidelineGutter4 = VoiceTranscriptionSheetKt.getGuidelineGutter();
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
