/*
 * Captures one FcButton call: two click callbacks, modifier, enabled and checked flags,
 * indication, interaction source, shadow, shape, border, two colors, padding and content. invoke
 * replays it on a given Composer. Three flag words are stored and each is treated differently. The
 * first is forced and adjusted, the second only adjusted, and scopeFlags is passed through raw.
 * The Integer handed to invoke is ignored.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.Indication;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import com.dalbenex.eltatec.ui.component.theme.FcShadowToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class FcButtonComposableLambda implements Function2 {
    public final boolean enabled;
    public final Modifier modifier;
    public final Function0 onClick;
    public final Function0 onLongClick;
    /**
     * A three-argument composable lambda for the button body, forwarded as is.
     */
    public final Function3 content;
    public final boolean checked;
    public final Indication indication;
    public final MutableInteractionSource interactionSource;
    public final FcShadowToken shadow;
    public final Shape shape;
    public final BorderStroke border;
    /**
     * Packed Compose colors stored as long, passed on without conversion.
     */
    public final long backgroundColor;
    public final long contentColor;
    public final PaddingValues contentPadding;
    /**
     * Forwarded unchanged as the last argument, with no updateChangedFlags step.
     */
    public final int scopeFlags;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Parameters follow the FcButton argument order used in invoke, with the three flag words
     * last; keep both in step when adding arguments.
     */
    public FcButtonComposableLambda(Function0 onClick, Function0 onLongClick, Modifier modifier, boolean enabled, boolean checked, Indication indication, MutableInteractionSource interactionSource, FcShadowToken shadow, Shape shape, BorderStroke border, long backgroundColor, long contentColor, PaddingValues contentPadding, Function3 content, int changedFlags, int changedFlags2, int scopeFlags) {
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.checked = checked;
        this.indication = indication;
        this.interactionSource = interactionSource;
        this.shadow = shadow;
        this.shape = shape;
        this.border = border;
        this.backgroundColor = backgroundColor;
        this.contentColor = contentColor;
        this.contentPadding = contentPadding;
        this.content = content;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
        this.scopeFlags = scopeFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // Only this first word gets bit 0 set, asking FcButton to run rather than skip; stored 0
        // becomes 1 before the adjustment.
        int changedInstance = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        // The second word is adjusted but not forced, since bit 0 of it carries no force meaning
        // here.
        int changedInstance2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags2);
        ExtensionUtilsKt.FcButton_cBhI72s(this.onClick, this.onLongClick, this.modifier, this.enabled, this.checked, this.indication, this.interactionSource, this.shadow, this.shape, this.border, this.backgroundColor, this.contentColor, this.contentPadding, this.content, composer, changedInstance, changedInstance2, this.scopeFlags);
        return Unit.INSTANCE;
    }
}
