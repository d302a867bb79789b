/*
 * Re-runs one of three media element composables with stored arguments when Compose restarts the
 * scope. kind 0 draws item as a video node, 1 as a photo node, and any other value as a photo
 * group built from a DynamicLayout. modifier, width, height and extraFlags pass through unchanged,
 * while changedFlags gets bit 0 set before updateChangedFlags.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.DynamicLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DynamicLayoutMediaLambda implements Function2 {
    /**
     * Typed as Object because its real type depends on kind: DynamicLayoutNode.Video for 0,
     * DynamicLayoutNode.Photo for 1, and DynamicLayout otherwise. A mismatch throws
     * ClassCastException in invoke.
     */
    public final Object item;
    public final Modifier modifier;
    public final float width;
    public final float height;
    public final int changedFlags;
    /**
     * Passed to the restarted call unchanged, unlike changedFlags.
     */
    public final int extraFlags;
    public final int kind;

    /**
     * The caller must pair kind with the matching item type, because the constructor accepts any
     * Object.
     */
    public DynamicLayoutMediaLambda(final Object $item, final Modifier $modifier, final float $width, final float $height, final int $changed, final int $extraFlags, final int $kind) {
        this.kind = $kind;
        this.item = $item;
        this.modifier = $modifier;
        this.width = $width;
        this.height = $height;
        this.changedFlags = $changed;
        this.extraFlags = $extraFlags;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        switch (this.kind) {
            case 0: {
                DynamicLayoutMediaKt.VideoElement((DynamicLayoutNode.Video)this.item, this.modifier, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                DynamicLayoutMediaKt.PhotoElement((DynamicLayoutNode.Photo)this.item, this.modifier, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                DynamicLayoutMediaKt.PhotoGroupElement((DynamicLayout)this.item, this.modifier, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
