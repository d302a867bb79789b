/*
 * Click handler for one square item that either sends it to the current planet or reports it. The
 * constructor picks the variant by argument order: (MainViewModel, String, ...) builds 0 and
 * (String, MainViewModel, ...) builds 1, so swapping the first two arguments switches behaviour.
 * Variant 0 hides visibleState before calling sendContent.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SendDismissAction implements Function0 {
    // 0: send content, 1: report content.
    public final int variant;
    public final MainViewModel viewModel;
    public final String itemId;
    public final PlanetViewModel planetViewModel;
    public final MutableState visibleState;

    public SendDismissAction(MainViewModel viewModel, String itemId, PlanetViewModel planetViewModel,
            MutableState visibleState) {
        this.variant = 0;
        this.viewModel = viewModel;
        this.itemId = itemId;
        this.planetViewModel = planetViewModel;
        this.visibleState = visibleState;
    }

    @Override
    public final Object invoke() {
        int variant = this.variant;
        MutableState visibleState = this.visibleState;
        PlanetViewModel planetViewModel = this.planetViewModel;
        MainViewModel viewModel = this.viewModel;
        String itemId = this.itemId;
        // variant is fixed by the constructors, so only 0 and 1 occur, and 1 takes the default
        // branch.
        switch (variant) {
            case 0:
                {
                    visibleState.setValue(Boolean.FALSE);
                    // The planet id is read from planetViewModel when the handler runs, not when
                    // it is built.
                    viewModel.sendContent(itemId, planetViewModel.currentPlanetId());
                    return Unit.INSTANCE;
                }
            default:
                // The report path does not clear visibleState here; it hands the state to
                // handleSquareInteraction.
                SquareDetailScreenKt.handleSquareInteraction(itemId, viewModel, planetViewModel, visibleState,
                        ContentDetailAction.Report);
                return Unit.INSTANCE;
        }
    }

    /**
     * Takes the same four values as the first constructor in a different order, and marks the
     * report variant.
     */
    public SendDismissAction(String itemId, MainViewModel viewModel, PlanetViewModel planetViewModel,
            MutableState visibleState) {
        this.variant = 1;
        this.itemId = itemId;
        this.viewModel = viewModel;
        this.planetViewModel = planetViewModel;
        this.visibleState = visibleState;
    }
}
