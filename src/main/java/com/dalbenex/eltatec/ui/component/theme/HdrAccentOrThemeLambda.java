/*
 * Re-runs one of two theme composables with the stored enabled value and changed flags, so Compose
 * can restart a skipped or invalidated scope.
 */
package com.dalbenex.eltatec.ui.component.theme;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * caseIndex 0 restarts HdrAccentLease. Any other value restarts SolarThemeRuntime. The second
 * argument is never read.
 */
public final class HdrAccentOrThemeLambda implements Function2 {
    public final int changedFlags;
    public final boolean enabled;
    public final int caseIndex;

    /**
     * The second parameter becomes changedFlags and the third picks the branch, whatever the
     * parameter names say.
     */
    public HdrAccentOrThemeLambda(final boolean $enabled, final int $entries, final int $caseIndex) {
        this.caseIndex = $caseIndex;
        this.enabled = $enabled;
        this.changedFlags = $entries;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        final Composer it = (Composer)p0;
        switch (this.caseIndex) {
            case 0: {
                // Both branches set bit 0 on the stored flags before updateChangedFlags, and
                // Compose reads that bit as a forced call. For example, stored flags of 6 become
                // 7.
                HdrAccentKt.HdrAccentLease(this.enabled, it, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1));
                return Unit.INSTANCE;
            }
            default: {
                ThemeKt.SolarThemeRuntime(this.enabled, it, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1));
                return Unit.INSTANCE;
            }
        }
    }
}
