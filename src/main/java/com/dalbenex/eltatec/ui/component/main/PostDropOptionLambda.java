/*
 * Composable restart callback that calls SquarePostDropZone again with the stored option, enabled
 * flag and modifier.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PostDropOptionLambda implements Function2 {
    public final boolean enabled;
    public final SquarePostDropOption option;
    public final int changed;
    public final int defaults;
    public final Modifier modifier;

    public PostDropOptionLambda(SquarePostDropOption option, boolean enabled, Modifier modifier, int changed, int defaults) {
        this.option = option;
        this.enabled = enabled;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        // changed gets its lowest bit set and goes through updateChangedFlags, while defaults is
        // passed as stored, so the same parameters stay defaulted on each restart. The second
        // invoke argument is unused.
        MainBackLayerScreenKt.SquarePostDropZone(this.option, this.enabled, this.modifier, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
