/*
 * Acts as a no-argument callback whose selector picks one of two behaviours. One opens the story
 * line screen for a user; the other stores layout parameters as the feed or detail entry of a
 * traveling layout. The three untyped fields are cast per selector, so the constructor's arguments
 * must match the selector given.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NavigationActionLambda implements Function0 {

    // Chooses which action invoke() performs.
    public final int selector;
    public final Object field1;
    public final Object field2;
    public final Object field3;

    /**
     * Note the parameter order: field1, then selector, then field2 and field3.
     */
    public NavigationActionLambda(Object field1, int selector, Object field2, Object field3) {
        this.selector = selector;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0 -> {
                MainViewModel mainViewModel = (MainViewModel) this.field1;

                User dm = (User) this.field2;

                ((MutableState) this.field3).setValue(Boolean.FALSE);
                // The MutableState in field3 is set to false first. The front layer is updated
                // only when its content sign equals 1, and the user is stored before navigateTo
                // runs.
                if (mainViewModel.getFrontLayerContentSign() == 1) {
                    mainViewModel.updateFrontLayerState(true);
                }
                mainViewModel.setStoryLineUser(dm);
                mainViewModel.navigateTo("storyline_screen");
                return Unit.INSTANCE;
            }
            // Any selector other than 0 lands here; every role other than FEED sets the detail
            // parameters.
            default -> {
                TravelingCardRole role = (TravelingCardRole) this.field1;
                TravelingLayoutContent content = (TravelingLayoutContent) this.field2;
                TravelingLayoutParameters parameters = (TravelingLayoutParameters) this.field3;
                if (role == TravelingCardRole.FEED) {
                    content.setFeed(parameters);
                } else {
                    content.setDetail(parameters);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
