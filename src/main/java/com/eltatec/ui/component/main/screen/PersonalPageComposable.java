/*
 * Replays one of three composables with the captured event code, view model and masks. Id 0 draws
 * PersonalPageRibbon, id 1 draws PersonalPageScreen and any other id draws PersonalWikiScreen.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PersonalPageComposable implements Function2 {
   public final int $$id;
   public final int $$changed;
   public final int $$default;
   public final String $eventCode;
   public final MainViewModel $viewModel;

   /**
    * The last parameter, i3, is the id, while i and i2 are the changed and default masks.
    */
   public PersonalPageComposable(String str, MainViewModel mainViewModel, int i, int i2, int i3) {
        this.$$id = i3;
        this.$eventCode = str;
        this.$viewModel = mainViewModel;
        this.$$changed = i;
        this.$$default = i2;
   }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$$id;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (i) {
            case 0:
                // Every branch passes the same arguments with the changed mask's low bit set and
                // the default mask untouched, so adding a screen only needs one more case.
                PersonalPageScreenKt.PersonalPageRibbon(this.$eventCode, this.$viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                return Unit.INSTANCE;
            case 1:
                PersonalPageScreenKt.PersonalPageScreen(this.$eventCode, this.$viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                return Unit.INSTANCE;
            default:
                PersonalWikiScreenKt.PersonalWikiScreen(this.$eventCode, this.$viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                return Unit.INSTANCE;
        }
    }
}
