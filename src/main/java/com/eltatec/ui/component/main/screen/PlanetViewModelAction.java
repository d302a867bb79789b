/*
 * Zero-argument action on the planet view model. Kind 0 prepares an experience and then starts it.
 * Any other kind samples the business date and returns that date.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlanetViewModelAction implements Function0 {
    public final int kind;
    public final com.dalbenex.eltatec.ui.component.main.PlanetViewModel viewModel;

    public PlanetViewModelAction(com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel, int i) {
        this.kind = i;
        this.viewModel = planetViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // prepareExperience must run before startExperience.
                com.dalbenex.eltatec.ui.component.main.PlanetViewModel_ExperienceKt.prepareExperience(this.viewModel);
                com.dalbenex.eltatec.ui.component.main.PlanetViewModel_ExperienceKt.startExperience(this.viewModel);
                return Unit.INSTANCE;
            default:
                this.viewModel.sampleBusinessDate();
                // This kind returns the sampled date instead of Unit, read right after
                // sampleBusinessDate, so its callers get a value back.
                return this.viewModel.getSampledBusinessDate();
        }
    }
}
