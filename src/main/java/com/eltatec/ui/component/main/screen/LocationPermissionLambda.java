/*
 * Re-invokes MapLocationEntryPermission with the captured visible and enabled flags and dismiss
 * callback, as a (Composer, Int) function of the kind Compose uses to restart a scope.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class LocationPermissionLambda implements Function2 {
    public final boolean visible;
    public final boolean enabled;
    public final Function0 onDismiss;
    public final int changed;

    public LocationPermissionLambda(boolean visible, boolean enabled, Function0 onDismiss, int changed) {
        this.visible = visible;
        this.enabled = enabled;
        this.onDismiss = onDismiss;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // This call takes no defaults mask, only the flags derived from changed with bit 0 set, so
        // 0 becomes 1.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        MapLocationEntryPermissionKt.MapLocationEntryPermission(visible, enabled, onDismiss, composer,
                updateChangedFlags);
        return Unit.INSTANCE;
    }
}
