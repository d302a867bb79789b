/*
 * On a click, runs SquareDetailScreenKt.handleSquareInteraction with a captured action, a content
 * id, both view models and an expanded-state holder, acting as a Function0. Both modes make
 * exactly the same call with the same argument order, so mode does not change the outcome.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SquareDetailClickHandler implements Function0 {
    public final ContentDetailAction action;
    public final String contentId;
    public final MainViewModel viewModel;
    public final PlanetViewModel planetViewModel;
    public final MutableState expandedState;
    public final int mode;

    /**
     * The constructor order differs from the call: action comes first here but last in
     * handleSquareInteraction, and contentId moves to the front.
     */
    public SquareDetailClickHandler(ContentDetailAction action, String contentId, MainViewModel viewModel, PlanetViewModel planetViewModel, MutableState expandedState, int mode) {
        this.mode = mode;
        this.action = action;
        this.contentId = contentId;
        this.viewModel = viewModel;
        this.planetViewModel = planetViewModel;
        this.expandedState = expandedState;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
            // On every click, the captured state and both view models go to handleSquareInteraction,
            // with no check here on action or contentId.
            SquareDetailScreenKt.handleSquareInteraction(this.contentId, this.viewModel, this.planetViewModel, this.expandedState, this.action);
            return Unit.INSTANCE;        }
            default: {
            // Same call as mode 0, reached for every mode other than 0.
            SquareDetailScreenKt.handleSquareInteraction(this.contentId, this.viewModel, this.planetViewModel, this.expandedState, this.action);
            return Unit.INSTANCE;        }
        }
    }
}
