/*
 * Groups several no-argument actions on one MainViewModel, chosen by the variant set at
 * construction. They reset an upload, close the overlay, switch the home screen to Planet,
 * navigate to the experience summary, close the find-people search, show a toast, or reload the
 * main data. Some variants share behavior: 1 and 2 both close the overlay, and 3 and 5 both select
 * the Planet home. Every branch returns Unit.
 */
package com.dalbenex.eltatec.ui.component.main;

import java.util.Arrays;

import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;
import com.eltatec.ui.component.main.screen.MainScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


/**
 * One action per variant on a single MainViewModel. Any value above 7 falls through to loadMainData().
 */
public final class MainViewModelActions implements Function0 {

    /**
     * Fixed at construction; it picks one switch branch for the object's whole life.
     */
    public final int variant;

    public final MainViewModel mainViewModel;

    public MainViewModelActions(MainViewModel mainViewModel, int variant) {
        this.variant = variant;
        this.mainViewModel = mainViewModel;
    }

    @Override
    public final Object invoke() {
        int variant = this.variant;
        MainViewModel mainViewModel = this.mainViewModel;
        switch (variant) {
            case 0:
                // The upload state is reset before the view model is told the background upload
                // stopped, so that notification already sees a reset upload.
                mainViewModel.getContentUpload().reset();
                mainViewModel.onBackgroundUploadStopped();
                return Unit.INSTANCE;
            case 1:
                mainViewModel.closeOverlay();
                return Unit.INSTANCE;
            case 2:
                mainViewModel.closeOverlay();
                return Unit.INSTANCE;
            case 3:
                mainViewModel.updateHome(MainScreen.Planet);
                return Unit.INSTANCE;
            case 4:
                mainViewModel.navigateTo(NavigationDestination.ExperienceSummary.INSTANCE);
                return Unit.INSTANCE;
            case 5:
                mainViewModel.updateHome(MainScreen.Planet);
                return Unit.INSTANCE;
            case 6:
                // Only the SearchNearby and SearchID pages are closed; on any other activity panel
                // page this action does nothing.
                if (Arrays.asList(ActivityPanelPage.SearchNearby.INSTANCE, ActivityPanelPage.SearchID.INSTANCE).contains(mainViewModel.getActivityPanelPage())) {
                    mainViewModel.closeFindPeople(false);
                }
                return Unit.INSTANCE;
            case 7:
                mainViewModel.showToast(2131952223);
                return Unit.INSTANCE;
            default:
                mainViewModel.loadMainData();
                return Unit.INSTANCE;
        }
    }
}
