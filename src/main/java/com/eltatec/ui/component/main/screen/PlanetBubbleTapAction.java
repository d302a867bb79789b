/*
 * Dismisses either a check-in bubble or a square bubble on the planet map, but only once its
 * presentation agrees to unmount. Kind 0 treats target as a CheckinDetail and dismisses it by its
 * check-in code. Any other kind treats target as a Square and dismisses it by its id.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlanetBubbleTapAction implements Function0 {
    public final long timeMillis;
    public final com.dalbenex.eltatec.ui.component.main.PlanetViewModel viewModel;
    public final PlanetBubblePresentation presentation;
    /**
     * Typed as Serializable so that one field can carry either model, which means the cast in
     * invoke must match kind.
     */
    public final Serializable target;
    public final int kind;

    public PlanetBubbleTapAction(PlanetBubblePresentation planetBubblePresentation, long j, com.dalbenex.eltatec.ui.component.main.PlanetViewModel planetViewModel, Serializable serializable, int i) {
        this.kind = i;
        this.presentation = planetBubblePresentation;
        this.timeMillis = j;
        this.viewModel = planetViewModel;
        this.target = serializable;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                CheckinDetail checkin = (CheckinDetail) this.target;
                // The view model is told only when tryUnmount returns true for the captured time.
                // Otherwise the tap does nothing.
                if (this.presentation.tryUnmount(this.timeMillis)) {
                    this.viewModel.dismissCheckinBubble(checkin.getCheckinCode());
                }
                return Unit.INSTANCE;
            default:
                Square square = (Square) this.target;
                if (this.presentation.tryUnmount(this.timeMillis)) {
                    this.viewModel.dismissSquareBubble(square.getId());
                }
                return Unit.INSTANCE;
        }
    }
}
