/*
 * Sends one planet action for a single check-in when invoked as a no-argument callback, with $id
 * choosing the action. Id 0 requests RESTORE, and id 1 and every other id request DELETE. In each
 * branch the check-in code is read from checkinDetail at call time, not at construction, and
 * Unit.INSTANCE is returned.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.websocket.CheckinDetail;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CheckinActionHandler implements Function0 {
    public final int $id;
    public final PlanetViewModel viewModel;
    public final CheckinDetail checkinDetail;

    /**
     * The int is the branch selector and is passed last, after the view model and the check-in
     * detail.
     */
    public CheckinActionHandler(PlanetViewModel planetViewModel, CheckinDetail checkinDetail, int i) {
        this.$id = i;
        this.viewModel = planetViewModel;
        this.checkinDetail = checkinDetail;
    }

    @Override
    public final Object invoke() {
        switch (this.$id) {
            case 0:
                this.viewModel.onPlanetAction(PlanetViewModel.PlanetActionType.RESTORE, this.checkinDetail.getCheckinCode());
                return Unit.INSTANCE;
            case 1:
                this.viewModel.onPlanetAction(PlanetViewModel.PlanetActionType.DELETE, this.checkinDetail.getCheckinCode());
                return Unit.INSTANCE;
            default:
                this.viewModel.onPlanetAction(PlanetViewModel.PlanetActionType.DELETE, this.checkinDetail.getCheckinCode());
                return Unit.INSTANCE;
        }
    }
}
