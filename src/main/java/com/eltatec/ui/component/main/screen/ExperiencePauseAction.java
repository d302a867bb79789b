/*
 * Handles an experience control action. Both branches first set the two captured MutableState
 * flags to false and then act on the experience named by code. Id 0 sends a pause request only
 * when the code is not blank and the view model reports that it can control that experience. Every
 * other id hands the code to handleExperienceAction.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel_ExperienceKt;
import com.dalbenex.eltatec.ui.component.main.SessionAction;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ExperiencePauseAction implements Function0 {
    public final int $id;
    public final PlanetViewModel viewModel;
    public final String code;
    public final MutableState flagState;
    public final MutableState secondFlagState;

    public ExperiencePauseAction(PlanetViewModel planetViewModel, String str, MutableState mutableState, MutableState mutableState2, int i) {
        this.$id = i;
        this.viewModel = planetViewModel;
        this.code = str;
        this.flagState = mutableState;
        this.secondFlagState = mutableState2;
    }

    @Override
    public final Object invoke() {
        MutableState mutableState = this.flagState;
        MutableState mutableState2 = this.secondFlagState;
        String str = this.code;
        PlanetViewModel planetViewModel = this.viewModel;
        switch (this.$id) {
            case 0:
                {
                    mutableState.setValue(Boolean.FALSE);
                    mutableState2.setValue(Boolean.FALSE);
                    // Example: a code of three spaces is blank, so the flags are still cleared but
                    // nothing is sent. A non-blank code that canControlExperience rejects is
                    // dropped the same way.
                    if (!StringsKt.isBlank(str) && PlanetViewModel_ExperienceKt.canControlExperience(planetViewModel, str)) {
                        // The loading state, the pause-requested state and the (code, PAUSE)
                        // target are all set before updateExperience, so they are already in place
                        // when the request goes out.
                        planetViewModel.setExperienceControlLoading(true);
                        planetViewModel.setExperiencePauseRequested$app_release(true);
                        planetViewModel.setExperienceControlTarget$app_release(new Pair<>(str, SessionAction.PAUSE));
                        planetViewModel.getExperienceService().updateExperience(str, planetViewModel.getExperienceTeam$app_release().durableVersion(str));
                    }
                    return Unit.INSTANCE;
                }
            default:
                // Any id other than 0 lands here.
                mutableState.setValue(Boolean.FALSE);
                mutableState2.setValue(Boolean.FALSE);
                PlanetViewModel_ExperienceKt.handleExperienceAction(planetViewModel, str);
                return Unit.INSTANCE;
        }
    }
}
