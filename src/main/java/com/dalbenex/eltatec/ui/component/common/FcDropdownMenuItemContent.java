/*
 * Captures every argument of an FcDropdownMenuItem call, from the text slot and click handler
 * through colors, padding and interaction source, and repeats that call when invoked with a
 * Composer. Nothing is computed: invoke only casts its first argument, unboxes the second and
 * forwards the final fields in declaration order. changedBits gets bit 0 before
 * updateChangedFlags, and defaultBits passes through as captured.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.material3.MenuItemColors;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@code FcDropdownMenuItem} again with the captured arguments.
 */
public final class FcDropdownMenuItemContent implements Function2 {
    /**
     * Composable slot passed as FcDropdownMenuItem's first argument; leadingIcon and trailingIcon
     * are likewise Function2 slots.
     */
    public final Function2 text;
    public final Function0 onClick;
    public final Modifier modifier;
    public final Function2 leadingIcon;
    public final Function2 trailingIcon;
    public final boolean enabled;
    public final MenuItemColors colors;
    public final PaddingValues contentPadding;
    /**
     * The same instance goes to every repeated call, so any interaction state it holds carries
     * across invocations.
     */
    public final MutableInteractionSource interactionSource;
    public final int changedBits;
    public final int defaultBits;

    public FcDropdownMenuItemContent(
            final Function2 text,
            final Function0 onClick,
            final Modifier modifier,
            final Function2 leadingIcon,
            final Function2 trailingIcon,
            final boolean enabled,
            final MenuItemColors colors,
            final PaddingValues contentPadding,
            final MutableInteractionSource interactionSource,
            final int changedBits,
            final int defaultBits
    ) {
        this.text = text;
        this.onClick = onClick;
        this.modifier = modifier;
        this.leadingIcon = leadingIcon;
        this.trailingIcon = trailingIcon;
        this.enabled = enabled;
        this.colors = colors;
        this.contentPadding = contentPadding;
        this.interactionSource = interactionSource;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        ProvidableCompositionLocal<Boolean> localFixedDarkMenu = FcDropdownMenuKt.getLocalFixedDarkMenu();
        // Arguments are forwarded in the order the constructor received them; for example,
        // changedBits 2 becomes updateChangedFlags(3).
        FcDropdownMenuKt.FcDropdownMenuItem(this.text, onClick, modifier, leadingIcon, trailingIcon, enabled, colors, contentPadding, interactionSource, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
