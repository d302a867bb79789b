/*
 * Plays the Close interface sound and then closes part of the planet screen through the view
 * model. Id 0 closes the panel, and every other id closes the overlay.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CloseSoundAction implements Function0 {
    public final int $id;
    public final Context context;
    public final PlanetViewModel viewModel;

    /**
     * The int is the branch selector, and the context is used only for sound playback.
     */
    public CloseSoundAction(Context context, PlanetViewModel planetViewModel, int i) {
        this.$id = i;
        this.context = context;
        this.viewModel = planetViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.$id) {
            case 0:
                SemanticInterfaceSounds.INSTANCE.play(this.context, InterfaceSoundCue.Close);
                PlanetViewModel planetViewModel = this.viewModel;
                planetViewModel.closePanel();
                return Unit.INSTANCE;
            // Same as case 0 except that closeOverlay replaces closePanel, so an unknown id falls
            // back to closing the overlay.
            default:
                SemanticInterfaceSounds.INSTANCE.play(this.context, InterfaceSoundCue.Close);
                PlanetViewModel planetViewModel2 = this.viewModel;
                planetViewModel2.closeOverlay();
                return Unit.INSTANCE;
        }
    }
}
