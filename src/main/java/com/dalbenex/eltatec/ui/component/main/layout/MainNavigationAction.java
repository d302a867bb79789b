/*
 * Sends the MainViewModel to one of three screens chosen by kind: kind 0 goes by the string route
 * "profile_screen", kind 1 goes to the CreatorStats destination, and any other kind goes to
 * ExperiencePurchases.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainNavigationAction implements Function0 {
    public final int kind;
    public final MainViewModel viewModel;

    public MainNavigationAction(MainViewModel viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // Only this kind navigates by a raw route string; the others pass typed
                // NavigationDestination objects.
                viewModel.navigateToRoute("profile_screen");
                return Unit.INSTANCE;
            case 1:
                viewModel.navigateTo(NavigationDestination.CreatorStats.INSTANCE);
                return Unit.INSTANCE;
            default:
                viewModel.navigateTo(NavigationDestination.ExperiencePurchases.INSTANCE);
                return Unit.INSTANCE;
        }
    }
}
