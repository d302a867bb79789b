/*
 * Recompose lambda for FcAvatarImageButton. It stores the button's text, modifier, corner radius,
 * enabled and loading flags, shadow token, elevation, colors and click handler, then replays the
 * call with the Composer that invoke receives.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonElevation;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.theme.FcShadowToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FcAvatarImageButtonComposable implements Function2 {
    public final ButtonColors colors;
    /**
     * Mask of the parameters that used their defaults in the first call. It goes to the callee as
     * it is.
     */
    public final int defaultFlags;
    public final boolean loading;
    public final float radius;
    public final String text;
    public final Modifier modifier;
    public final boolean enabled;

    public final ButtonElevation elevation;


    public final FcShadowToken shadow;
    /**
     * Click handler. It is passed along with the other arguments and is not called here.
     */
    public final Function0 onClick;
    /**
     * Change bits from the first call. They are the only change flags the callee gets; the int
     * given to invoke is unboxed and then dropped.
     */
    public final int changedFlags;

    public FcAvatarImageButtonComposable(String text, Modifier modifier, float radius, boolean enabled, boolean loading, FcShadowToken shadow, ButtonElevation elevation, ButtonColors colors, Function0 onClick, int changedFlags, int defaultFlags) {
        this.text = text;
        this.modifier = modifier;
        this.radius = radius;
        this.enabled = enabled;
        this.loading = loading;
        this.shadow = shadow;
        this.elevation = elevation;
        this.colors = colors;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // For example, a stored changedFlags of 2 arrives as updateChangedFlags(3), because the
        // low bit is forced on for each replay.
        ExtensionUtilsKt.FcAvatarImageButton_dsL6K2w(this.text, this.modifier, this.radius, this.enabled, this.loading, this.shadow, this.elevation, this.colors, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
