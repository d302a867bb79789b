/*
 * Restarts either the divider element (kind 0) or the placeholder element (any other kind) with
 * the same modifier and strength, on Compose's restart path.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DynamicLayoutRenderLambda implements Function2 {
    public final int kind;
    public final Modifier modifier;
    public final float strength;
    public final int flags;

    public DynamicLayoutRenderLambda(final Modifier $modifier, final float $strength, final int $flags, final int $kind) {
        this.kind = $kind;
        this.modifier = $modifier;
        this.strength = $strength;
        // flags are stored raw, and invoke sets bit 0 before updateChangedFlags, so a stored 6
        // becomes 7.
        this.flags = $flags;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        switch (this.kind) {
            // The Composer comes from the first invoke argument; the second is ignored.
            case 0: { DynamicLayoutRenderKt.DividerElement(this.modifier, this.strength, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1)); return Unit.INSTANCE;
            }
            default: { DynamicLayoutRenderKt.PlaceholderElement(this.modifier, this.strength, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1)); return Unit.INSTANCE;
            }
        }
    }
}
