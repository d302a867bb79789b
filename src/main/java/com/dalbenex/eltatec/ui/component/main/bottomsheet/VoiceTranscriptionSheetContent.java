/*
 * Restart lambda for VoiceTranscriptionSheet_6tH46W4. It stores every argument of one call
 * (height, visibility, colour, the enabled flag, the sheet, drag handle and footer content
 * lambdas, and the dismiss, send and cancel callbacks) and replays them with the Composer it is
 * invoked with. It carries two flag ints, and the composable receives both.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class VoiceTranscriptionSheetContent implements Function2 {
    public final int kind;
    public final float maxHeight;
    public final boolean visible;
    public final Function0 onDismiss;
    public final long colorArgb;
    public final boolean enabled;
    public final Function2 sheetContent;
    public final Function3 dragHandle;
    public final Function0 onSend;
    public final Function0 onCancel;
    public final Function4 footer;
    /**
     * Here it is flags, second to last in the constructor, that gets the lowest bit and goes
     * through updateChangedFlags; changedFlags is passed untouched as the last argument.
     */
    public final int flags;
    public final int changedFlags;

    /**
     * kind comes last in the constructor, after the two flag ints, so a caller must not swap flags
     * and changedFlags: they end up in different argument slots of the composable.
     */
    public VoiceTranscriptionSheetContent(float maxHeight, boolean visible, Function0 onDismiss, long colorArgb, boolean enabled, Function2 sheetContent, Function3 dragHandle, Function0 onSend, Function0 onCancel, Function4 footer, int flags, int changedFlags, int kind) {
        this.kind = kind;
        this.maxHeight = maxHeight;
        this.visible = visible;
        this.onDismiss = onDismiss;
        this.colorArgb = colorArgb;
        this.enabled = enabled;
        this.sheetContent = sheetContent;
        this.dragHandle = dragHandle;
        this.onSend = onSend;
        this.onCancel = onCancel;
        this.footer = footer;
        this.flags = flags;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        int kind = this.kind;
        // Both branches run the same code, so kind has no effect on what is called.
        switch (kind) {
            case 0:
                Composer composer = (Composer) composerObject;
                ((Integer) changed).intValue();
                float gutter = VoiceTranscriptionSheetKt.getGuidelineGutter();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                VoiceTranscriptionSheetKt.VoiceTranscriptionSheet_6tH46W4(this.maxHeight, this.visible, this.onDismiss, this.colorArgb, this.enabled, this.sheetContent, this.dragHandle, this.onSend, this.onCancel, this.footer, composer, updateChangedFlags, this.changedFlags);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) composerObject;
                ((Integer) changed).intValue();
                float gutter2 = VoiceTranscriptionSheetKt.getGuidelineGutter();
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                VoiceTranscriptionSheetKt.VoiceTranscriptionSheet_6tH46W4(this.maxHeight, this.visible, this.onDismiss, this.colorArgb, this.enabled, this.sheetContent, this.dragHandle, this.onSend, this.onCancel, this.footer, composer2, updateChangedFlags2, this.changedFlags);
                return Unit.INSTANCE;
        }
    }
}
