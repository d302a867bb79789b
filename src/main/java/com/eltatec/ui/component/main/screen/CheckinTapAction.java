/*
 * Handles a tap on a check-in marker on the planet map, and does nothing while the marker's
 * transition item is being removed. A tap on a marker that is not yet selected gives feedback,
 * then selects and focuses the check-in through the planet view model. Kind 0 gives a haptic
 * impact as that feedback, and every other kind plays the open sound cue. Apart from the feedback,
 * both kinds act alike.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.websocket.CheckinDetail;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.utils.FcHapticFeedback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CheckinTapAction implements Function0 {
    /**
     * Picks the feedback: 0 gives a haptic impact, and any other value plays the sound cue.
     */
    public final int kind;
    public final MapTransitionItem item;
    public final PlanetPostMarkerState state;
    public final com.dalbenex.eltatec.ui.component.main.MainViewModel mainViewModel;
    public final CheckinDetail detail;
    public final android.content.Context context;
    public final com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel;

    public CheckinTapAction(MapTransitionItem mapTransitionItem, PlanetPostMarkerState planetPostMarkerState, com.dalbenex.eltatec.ui.component.main.MainViewModel mainViewModel, CheckinDetail checkinDetail, android.content.Context context, com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel, int i) {
        this.kind = i;
        this.item = mapTransitionItem;
        this.state = planetPostMarkerState;
        this.mainViewModel = mainViewModel;
        this.detail = checkinDetail;
        this.context = context;
        this.planetViewModel = planetViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MapTransitionItem mapTransitionItem = this.item;
                // A tap that lands while the marker is leaving the map is dropped, so a
                // disappearing marker can neither be selected nor open a profile.
                if (!mapTransitionItem.isRemoving()) {
                    PlanetPostMarkerState planetPostMarkerState = this.state;
                    MainViewModel mainViewModel = this.mainViewModel;
                    CheckinDetail checkinDetail = this.detail;
                    // A tap on an already selected marker opens the profile for the check-in's
                    // user code. Otherwise the check-in is selected and then focused.
                    if (planetPostMarkerState.isSelected()) {
                        mainViewModel.openUserProfile(checkinDetail.getUserCode());
                    } else {
                        // The feedback fires before any view model state changes.
                        com.dalbenex.eltatec.utils.HapticUtilsKt.performHaptic(this.context, FcHapticFeedback.Impact);
                        com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel = this.planetViewModel;
                        // The check-in is selected first and focused after that. In both kinds
                        // focusCheckin gets null and false for its other two arguments.
                        planetViewModel.selectCheckin(checkinDetail);
                        planetViewModel.focusCheckin(checkinDetail, null, false);
                    }
                }
                return Unit.INSTANCE;
            default:
                MapTransitionItem mapTransitionItem2 = this.item;
                // This is the same removal guard as kind 0, written as an early return.
                if (mapTransitionItem2.isRemoving()) {
                    return Unit.INSTANCE;
                }
                PlanetPostMarkerState planetPostMarkerState2 = this.state;
                MainViewModel mainViewModel2 = this.mainViewModel;
                CheckinDetail checkinDetail2 = this.detail;
                if (planetPostMarkerState2.isSelected()) {
                    mainViewModel2.openUserProfile(checkinDetail2.getUserCode());
                } else {
                    SemanticInterfaceSounds.INSTANCE.getClass();
                    // The open sound cue replaces kind 0's haptic impact, and the rest of this
                    // branch matches kind 0.
                    SemanticInterfaceSounds.play(this.context, InterfaceSoundCue.Open);
                    com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel2 = this.planetViewModel;
                    planetViewModel2.selectCheckin(checkinDetail2);
                    planetViewModel2.focusCheckin(checkinDetail2, null, false);
                }
                return Unit.INSTANCE;
        }
    }
}
