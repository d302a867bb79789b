/*
 * Captures all arguments of one FcDropdownMenu_erLkjtk call and repeats it on invoke with the
 * supplied Composer. changedBits is forwarded with bit 0 set via updateChangedFlags, and
 * defaultBits unchanged. Only invoke reads the fields, and they are final, so every invocation
 * repeats identical arguments.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.foundation.ScrollState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.window.PopupProperties;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Calls {@code FcDropdownMenu} again with the captured arguments.
 */
public final class FcDropdownMenuContent implements Function2 {
    public final boolean expanded;
    public final Function0 onDismissRequest;
    public final Modifier modifier;
    /**
     * Passed as a raw long to the offset parameter; this class never unpacks it.
     */
    public final long offset;
    public final ScrollState scrollState;
    public final PopupProperties popupProperties;
    /**
     * Forwarded as a raw long, like offset.
     */
    public final long minWidth;
    public final Function3 content;
    public final int changedBits;
    public final int defaultBits;

    public FcDropdownMenuContent(
            final boolean expanded,
            final Function0 onDismissRequest,
            final Modifier modifier,
            final long offset,
            final ScrollState scrollState,
            final PopupProperties popupProperties,
            final long minWidth,
            final Function3 content,
            final int changedBits,
            final int defaultBits
    ) {
        this.expanded = expanded;
        this.onDismissRequest = onDismissRequest;
        this.modifier = modifier;
        this.offset = offset;
        this.scrollState = scrollState;
        this.popupProperties = popupProperties;
        this.minWidth = minWidth;
        this.content = content;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        ProvidableCompositionLocal<Boolean> localFixedDarkMenu = FcDropdownMenuKt.getLocalFixedDarkMenu();
        // The second argument is unboxed only so that it must be an Integer. The call reuses the
        // captured values; for example, changedBits 0 arrives as updateChangedFlags(1).
        FcDropdownMenuKt.FcDropdownMenu_erLkjtk(this.expanded, onDismissRequest, modifier, offset, scrollState, popupProperties, minWidth, content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
