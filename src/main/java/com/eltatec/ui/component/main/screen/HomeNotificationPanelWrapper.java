/*
 * Replays HomeNotificationPanelKt.HomeNotificationPanel_hGBTI10 with the captured arguments: two
 * view models, a dismiss callback, an offset and an optional index. It acts as a Function2 invoked
 * with a Composer and an int, and passes the masks last.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class HomeNotificationPanelWrapper implements Function2 {
    public final MainViewModel viewModel;
    public final PlanetViewModel planetViewModel;
    public final Function1 onDismiss;
    public final float offsetDp;
    /**
     * Boxed so it can be null; it is forwarded as is, null included.
     */
    public final Integer selectedIndex;
    public final int changedBits;
    public final int defaultBits;

    public HomeNotificationPanelWrapper(MainViewModel viewModel, PlanetViewModel planetViewModel, Function1 onDismiss, float offsetDp, Integer selectedIndex, int changedBits, int defaultBits) {
        this.viewModel = viewModel;
        this.planetViewModel = planetViewModel;
        this.onDismiss = onDismiss;
        this.offsetDp = offsetDp;
        this.selectedIndex = selectedIndex;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        ((Number)obj2).intValue();
        // Bit 0 is set on the captured mask before updateChangedFlags, while defaultBits is passed
        // unaltered.
        int $changed = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
        HomeNotificationPanelKt.HomeNotificationPanel_hGBTI10(this.viewModel, this.planetViewModel, this.onDismiss, this.offsetDp, this.selectedIndex, composer, $changed, this.defaultBits);
        return Unit.INSTANCE;
    }
}
