/*
 * Replays a settings sheet composable with the captured ModalBottomSheetState. Id 0 draws
 * TagUpdateScreen and any other id draws PublicInformationUpdateScreen.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.material.ModalBottomSheetState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SettingSheetContent implements Function2 {
   public final int $$id;
   public final int $$changed;
   public final ModalBottomSheetState $sheetState;

   public SettingSheetContent(ModalBottomSheetState modalBottomSheetState, int i, int i2) {
        this.$$id = i2;
        this.$sheetState = modalBottomSheetState;
        this.$$changed = i;
   }

    @Override
    public final Object invoke(Object object, Object object2) {
        int i = this.$$id;
        int i2 = this.$$changed;
        final ModalBottomSheetState modalBottomSheetState = this.$sheetState;
        Composer composer = (Composer) object;
        ((Number) object2).intValue();
        Set<String> mapSize = SettingScreenKt.userAgreementCommands;
        switch (i) {
            case 0:
                // Both branches force the low bit of the stored changed mask and pass it through
                // updateChangedFlags before recomposing.
                SettingScreenKt.TagUpdateScreen(modalBottomSheetState, composer, RecomposeScopeImplKt.updateChangedFlags(i2 | 1));
                return Unit.INSTANCE;
            default:
                SettingScreenKt.PublicInformationUpdateScreen(modalBottomSheetState, composer, RecomposeScopeImplKt.updateChangedFlags(i2 | 1));
                return Unit.INSTANCE;
        }
    }
}
