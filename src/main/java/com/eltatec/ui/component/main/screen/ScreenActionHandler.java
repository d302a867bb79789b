/*
 * Zero-argument callback for four screen actions chosen by variant, each using a Context and a
 * MainViewModel. Variants 0 and 1 play a warning cue and show the same string resource, either
 * through AppFeedback with a follow-up view-model action or through the view model itself. Variant
 * 2 opens and refreshes the planet screen only when location is both granted and enabled. Any
 * other variant, including the 3 set by the two-argument constructor, handles square selection and
 * plays a select cue.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.utils.AppFeedback;
import com.dalbenex.eltatec.utils.MessageForwarder;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScreenActionHandler implements Function0 {

    /* Selects which screen action this handler performs. */
    public final int variant;

    public final Context context;

    public final MainViewModel viewModel;

    /**
     * The two-argument form always yields variant 3, which falls into the default branch.
     */
    public ScreenActionHandler(Context context, MainViewModel mainViewModel) {
        this.variant = 3;
        this.viewModel = mainViewModel;
        this.context = context;
    }

    public ScreenActionHandler(Context context, MainViewModel mainViewModel, int variant) {
        this.variant = variant;
        this.context = context;
        this.viewModel = mainViewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.variant;
        final Context context = this.context;
        final MainViewModel mainViewModel = this.viewModel;
        switch (i) {
            case 0:
                SemanticInterfaceSounds semanticInterfaceSounds = SemanticInterfaceSounds.INSTANCE;
                InterfaceSoundCue interfaceSoundCue = InterfaceSoundCue.Warning;
                semanticInterfaceSounds.getClass();
                SemanticInterfaceSounds.play(context, interfaceSoundCue);
                // The resource id is resolved against this context before the message is shown.
                String string = context.getString(2131952047);
                MainViewModelAction viewModelAction = new MainViewModelAction(mainViewModel, 27);
                AppFeedback appFeedback = AppFeedback.INSTANCE;
                appFeedback.getClass();
                // The forwarder ignores the message it receives and only runs the captured
                // view-model action, returning Unit.
                appFeedback.showMessage(string, new MessageForwarder(message -> { viewModelAction.invoke(); return Unit.INSTANCE; }));
                break;
            case 1:
                SemanticInterfaceSounds semanticInterfaceSounds2 = SemanticInterfaceSounds.INSTANCE;
                InterfaceSoundCue interfaceSoundCue2 = InterfaceSoundCue.Warning;
                semanticInterfaceSounds2.getClass();
                SemanticInterfaceSounds.play(context, interfaceSoundCue2);
                // Same resource id as variant 0, but handed unresolved to the view model with a
                // null second argument and no follow-up action.
                mainViewModel.showMessage(2131952047, null);
                break;
            case 2:
                Set<String> settingNames = SettingScreenKt.userAgreementCommands;
                // 0 is PackageManager.PERMISSION_GRANTED. Both the fine-location grant and a true
                // location-enabled value are required; otherwise this branch does nothing.
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 && (Boolean) mainViewModel.getLocationEnabled().getValue()) {
                    // navigateTo runs before refreshPlanet, so the refresh follows the screen
                    // change.
                    mainViewModel.navigateTo(MainScreen.Planet);
                    mainViewModel.refreshPlanet();
                }
                break;
            default:
                // Selection is handled before the select cue is played.
                mainViewModel.handleSquareSelect();
                SemanticInterfaceSounds semanticInterfaceSounds3 = SemanticInterfaceSounds.INSTANCE;
                InterfaceSoundCue interfaceSoundCue3 = InterfaceSoundCue.Select;
                semanticInterfaceSounds3.getClass();
                SemanticInterfaceSounds.play(context, interfaceSoundCue3);
                break;
        }
        return Unit.INSTANCE;
    }
}
