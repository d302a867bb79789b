/*
 * Captures an icon, a label, a click handler and a change mask so that one of two small icon
 * composables can be replayed by a recomposition scope. The constructor whose first parameter is
 * the label sets kind 0 and replays LoginScreenKt.previewLoginStepButton, and the one that starts
 * with the icon sets kind 1 and replays VoiceTranscriptionSheetKt.SheetDisc. The two callees take
 * label and icon in opposite orders, and each branch keeps its callee's order.
 */
package com.dalbenex.eltatec.ui.component.login;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.ui.component.main.bottomsheet.VoiceTranscriptionSheetKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class IconActionComposable implements Function2 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ ImageVector icon;
    public final /* synthetic */ String label;
    public final /* synthetic */ Function0 onClick;
    /**
     * Change mask from the first call; bit 0 is added on every replay.
     */
    public final /* synthetic */ int changed;

    public /* synthetic */ IconActionComposable(ImageVector icon, String label, Function0 onClick, int changed) {
        this.kind = 1;
        this.icon = icon;
        this.label = label;
        this.onClick = onClick;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object rawComposer, Object rawFlags) {
        int kind = this.kind;
        Composer composer = (Composer) rawComposer;
        ((Integer) rawFlags).getClass();
        ImageVector icon = this.icon;
        switch (kind) {
            case 0:
                // changed is passed through with the force bit set in both branches.
                LoginScreenKt.previewLoginStepButton(this.label, icon, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                VoiceTranscriptionSheetKt.SheetDisc(icon, this.label, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }

    public /* synthetic */ IconActionComposable(String label, ImageVector icon, Function0 onClick, int changed) {
        this.kind = 0;
        this.label = label;
        this.icon = icon;
        this.onClick = onClick;
        this.changed = changed;
    }
}
