/*
 * Recompose lambda for FcSurface. It stores both click handlers, the modifier, enabled flag,
 * shape, background and content colors, border, shadow token, indication, interaction source and
 * content slot, and replays the call with the Composer that invoke receives. With this many
 * parameters the change bits fill two ints, and both are stored.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.Indication;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import com.dalbenex.eltatec.ui.component.theme.FcShadowToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FcSurfaceComposable implements Function2 {
    public final BorderStroke border;

    public final long backgroundColor;

    public final boolean enabled;

    /**
     * First change-bit int. It is the only one that gets the low bit forced on during a replay.
     */
    public final int changedFlags;
    /**
     * Handlers for tap and long press. They are only passed to FcSurface, never called here.
     */
    public final Function0 onClick;
    public final Modifier modifier;

    public final Indication indication;
    public final int defaultFlags;

    public final long contentColor;
    public final Shape shape;
    public final Function0 onLongClick;
    /**
     * Composable content slot, forwarded without being invoked.
     */
    public final Function2 content;

    public final FcShadowToken shadow;
    public final MutableInteractionSource interactionSource;

    /**
     * Second change-bit int, covering the parameters that do not fit in the first one. It goes
     * through updateChangedFlags without any bit ORed in.
     */
    public final int changedFlags1;

    public FcSurfaceComposable(Function0 onClick, Function0 onLongClick, Modifier modifier, boolean enabled, Shape shape, long backgroundColor, long contentColor, BorderStroke border, FcShadowToken shadow, Indication indication, MutableInteractionSource interactionSource, Function2 content, int changedFlags, int changedFlags1, int defaultFlags) {
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.shape = shape;
        this.backgroundColor = backgroundColor;
        this.contentColor = contentColor;
        this.border = border;
        this.shadow = shadow;
        this.indication = indication;
        this.interactionSource = interactionSource;
        this.content = content;
        this.changedFlags = changedFlags;
        this.changedFlags1 = changedFlags1;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // For example, with changedFlags 4 and changedFlags1 0, the callee receives
        // updateChangedFlags(5) and updateChangedFlags(0), followed by defaultFlags unchanged.
        ExtensionUtilsKt.FcSurface_gsb_d_E(this.onClick, this.onLongClick, this.modifier, this.enabled, this.shape, this.backgroundColor, this.contentColor, this.border, this.shadow, this.indication, this.interactionSource, this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), RecomposeScopeImplKt.updateChangedFlags(this.changedFlags1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
