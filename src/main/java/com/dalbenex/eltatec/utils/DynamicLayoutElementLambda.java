/*
 * Captures the arguments of a dynamic-layout element call so Compose can run it again with a
 * Composer. The two constructors fill the same fields. One stores a DynamicLayout, a Modifier and
 * a kind chosen by the caller; the other stores a Channel and a Function0 and fixes kind at 7.
 * invoke switches on kind, casts value and callback back to the types that kind implies, and sets
 * bit 0 of flags before updateChangedFlags.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.Channel;
import com.dalbenex.eltatec.data.model.DynamicLayout;
import com.eltatec.ui.component.main.screen.PersonalPageScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DynamicLayoutElementLambda implements Function2 {
    /**
     * Chooses the call in invoke and also decides how value and callback are cast. If kind does
     * not match the constructor that was used, invoke throws ClassCastException; for example, a
     * DynamicLayout stored with kind 7 gets cast to Channel.
     */
    public final int kind;
    /**
     * Holds a DynamicLayout for kinds 0 to 6 and a Channel for any other kind.
     */
    public final Object value;
    public final float width;
    public final float height;
    /**
     * Holds a Modifier for kinds 0 to 6 and a Function0 for the channel row.
     */
    public final Object callback;
    /**
     * Stored raw; every branch of invoke ORs in bit 0 before updateChangedFlags, so 4 becomes 5.
     */
    public final int flags;

    /**
     * kind must be 0 to 6 here, because any other value sends invoke to the channel branch, which
     * casts the DynamicLayout to Channel.
     */
    public DynamicLayoutElementLambda(final DynamicLayout $value, final Modifier $modifier, final float $width, final float $height, final int $changed, final int $kind) {
        this.kind = $kind;
        this.value = $value;
        this.callback = $modifier;
        this.width = $width;
        this.height = $height;
        this.flags = $changed;
    }

    /**
     * kind is fixed at 7 so invoke reaches the default branch; any value outside 0 to 6 would
     * reach it too.
     */
    public DynamicLayoutElementLambda(final Channel $value, final float $width, final float $height, final Function0 $callback, final int $changed) {
        this.kind = 7;
        this.value = $value;
        this.width = $width;
        this.height = $height;
        this.callback = $callback;
        this.flags = $changed;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        switch (this.kind) {
            // Kinds 0 to 6 restart DynamicLayoutElementContent with bit 0 set; 7 restarts the
            // personal channel row.
            case 0: {
                final Composer it = (Composer)p0;
                final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, it, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1));
                return Unit.INSTANCE;
            }
            // Every branch casts the Composer straight from the first argument and never reads the
            // second.
            case 1: { DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
            case 2: { DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
            case 3: {
                final Composer it = (Composer)p0;
                final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, it, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1));
                return Unit.INSTANCE;
            }
            case 4: { DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
            case 5: { DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
            case 6: { DynamicLayoutRenderKt.DynamicLayoutElementContent((DynamicLayout)this.value, (Modifier)this.callback, this.width, this.height, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
            // width and height reach the channel row unchanged, and flags get bit 0 set the same
            // way as in the layout branches.
            default: { PersonalPageScreenKt.PersonalChannelRow((Channel)this.value, this.width, this.height, (Function0)this.callback, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1)); return Unit.INSTANCE;
            }
        }
    }
}
