/*
 * Exposes PlanetViewModel actions and queries as Function0 values, with the kind fixed at
 * construction deciding which one runs. Actions return Unit, while kinds 2, 3, 6 and the default
 * return a value; kind 6 and the default return boxed Booleans.
 */
package com.dalbenex.eltatec.ui.component.main;

import com.dalbenex.eltatec.EltaTecApplication;
import com.dalbenex.eltatec.location.GameLocationTracking;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

// Runs one of several PlanetViewModel callbacks, chosen by kind.
public final class PlanetViewModelCallback2 implements Function0 {
    public final int kind;
    public final PlanetViewModel viewModel;

    public PlanetViewModelCallback2(PlanetViewModel viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                PlanetViewModel_ExperienceKt.startExperience(this.viewModel);
                return Unit.INSTANCE;
            case 1:
                // The view model is prepared before the request goes out over the application's
                // web socket client, which sends an empty payload map with false as the last
                // argument.
                this.viewModel.prepareUpcomingEventRequest();
                EltaTecApplication.Companion.getWebSocketClient().sendEvent(MapsKt.emptyMap(), "get_upcoming_event_list", false);
                return Unit.INSTANCE;
            case 2:
                return this.viewModel.getClosedActivityPages().toList();
            case 3:
                return this.viewModel.latestLocation();
            case 4:
                this.viewModel.syncPlanetMap();
                return Unit.INSTANCE;
            case 5:
                // Kinds 4 and 5 run the same sync.
                this.viewModel.syncPlanetMap();
                return Unit.INSTANCE;
            case 6:
                return Boolean.valueOf(this.viewModel.isExperienceActive());
            default:
                // A missing tracker counts as unable to sample: the null check short-circuits, so
                // getCanSample is only called on a non-null tracker.
                GameLocationTracking gameLocationTracking = this.viewModel.gameLocationTracking;
                return Boolean.valueOf(gameLocationTracking != null && gameLocationTracking.getCanSample());
        }
    }
}
