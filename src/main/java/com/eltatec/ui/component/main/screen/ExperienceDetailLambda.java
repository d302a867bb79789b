/*
 * Restart lambda that re-runs ExperienceDetailScreen with a fixed set of captured arguments and
 * the Composer it is handed. The first argument must be a Composer and the second an Integer. The
 * Integer is cast and unboxed, but its value is not used. Both branches of the variant switch make
 * the same call, so the variant has no effect on the result.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ExperienceDetailLambda implements Function2 {

    public final int variant;

    public final PlanetViewModel viewModel;

    public final boolean enabled;

    public final Function0 onDismiss;

    public final Function1 onConfirm;

    public final Function1 onSelect;

    public final GameCatalogDetail detail;

    public final String label;

    public final boolean loading;

    /**
     * Changed-flag mask from the original call; bit 0 is forced on before it is handed back to
     * ExperienceDetailScreen.
     */
    public final int changed;

    /**
     * Default-argument mask, passed through as stored.
     */
    public final int defaults;

    public ExperienceDetailLambda(PlanetViewModel planetViewModel, boolean z, Function0 function0, Function1 function1, Function1 function12, GameCatalogDetail gameCatalogDetail, String str, boolean z2, int changed, int defaults, int variant) {
        this.variant = variant;
        this.viewModel = planetViewModel;
        this.enabled = z;
        this.onDismiss = function0;
        this.onConfirm = function1;
        this.onSelect = function12;
        this.detail = gameCatalogDetail;
        this.label = str;
        this.loading = z2;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // updateChangedFlags receives changed with its lowest bit set: for example, 4
                // becomes 5 and 5 stays 5. Unit is always returned.
                ExperienceShopKt.ExperienceDetailScreen(this.viewModel, this.enabled, this.onDismiss, this.onConfirm, this.onSelect, this.detail, this.label, this.loading, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                ExperienceShopKt.ExperienceDetailScreen(this.viewModel, this.enabled, this.onDismiss, this.onConfirm, this.onSelect, this.detail, this.label, this.loading, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }
}
