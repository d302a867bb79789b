/*
 * A click handler that first runs $onClick and then one view-model action chosen by $$id. Id 0
 * opens the profile for the current event detail's user code, id 1 opens the profile for a fixed
 * code string, and any other id switches self-channel editing on.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewModelClickAction implements Function0 {
   public final int $$id;
   public final Function0 $onClick;
   public final MainViewModel $viewModel;

   public ViewModelClickAction(Function0 function0, MainViewModel mainViewModel, int i) {
        this.$$id = i;
        this.$onClick = function0;
        this.$viewModel = mainViewModel;
   }

    @Override
    public final Object invoke() {
        switch (this.$$id) {
            case 0:
                // $onClick runs before the view-model call in every branch, so any effect it has
                // is already in place when the profile opens.
                this.$onClick.invoke();
                MainViewModel mainViewModel = this.$viewModel;
                // The event detail is read when the click happens rather than when the handler is
                // built, so the user code reflects the state at click time.
                mainViewModel.openProfile(mainViewModel.getEventDetail().getUserCode());
                return Unit.INSTANCE;
            case 1:
                this.$onClick.invoke();
                this.$viewModel.openProfile("5f69ba696cec660345298967");
                return Unit.INSTANCE;
            default:
                this.$onClick.invoke();
                this.$viewModel.setOneselfChannelEditing(true);
                return Unit.INSTANCE;
        }
    }
}
