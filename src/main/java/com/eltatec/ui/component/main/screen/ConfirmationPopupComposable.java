/*
 * Captures a title, a message, two button texts, a confirm callback, a dismiss callback and a
 * changed mask. On invoke it reruns ComposerConfirmationPopup with them and the Composer passed
 * in.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ConfirmationPopupComposable implements Function2 {
    public final String title;
    public final String message;
    public final String confirmText;
    public final String dismissText;
    public final Function0 onConfirm;
    public final int changed;
    public final Function0 onDismiss;

    /**
     * Parameters follow the popup's argument order, not the field declaration order, and each is
     * assigned to its matching field.
     */
    public ConfirmationPopupComposable(String str, String str2, String str3, String str4, Function0 function0, Function0 function02, int i) {
        this.title = str;
        this.message = str2;
        this.confirmText = str3;
        this.dismissText = str4;
        this.onConfirm = function0;
        this.onDismiss = function02;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // ORing in 1 sets the lowest bit of the captured mask before updateChangedFlags adjusts it
        // for this rerun; the int second argument above is unboxed and not used.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        ComposerPopupKt.ComposerConfirmationPopup(this.title, this.message, this.confirmText, this.dismissText, this.onConfirm, this.onDismiss, composer, updateChangedFlags);
        return unit;
    }
}
