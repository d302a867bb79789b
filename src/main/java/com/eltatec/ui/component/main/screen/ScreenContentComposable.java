/*
 * Restart callback that redraws one full screen for a MainViewModel. Kind 0 draws the find-people
 * screen, 1 the profile screen and 2 the public information screen from SettingScreenKt; any other
 * value draws the storyline screen. Each branch passes changedFlags with bit 0 set through
 * updateChangedFlags, and passes defaultFlags unchanged.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenContentComposable implements Function2 {
    // Selects which screen invoke() renders.
    public final int kind;
    public final MainViewModel vm;
    public final int changedFlags;
    public final int defaultFlags;

    public ScreenContentComposable(MainViewModel vm, int i, int i2, int i3) {
        // The kind is the last constructor argument, so the flag words come before it in the
        // parameter list.
        this.kind = i3;
        this.vm = vm;
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        int defaultFlags = this.defaultFlags;
        int changedFlags = this.changedFlags;
        MainViewModel vm = this.vm;
        // The Integer is unboxed before the switch for every kind, so a null throws before any
        // screen is drawn.
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (kind) {
            case 0:
                FindPeopleScreenKt.FindPeopleScreen(vm, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            case 1:
                ProfileScreenKt.ProfileScreen(vm, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            case 2:
                // The static field's value is read into a local and never used; the screen call
                // below does not take it.
                Set set = SettingScreenKt.userAgreementCommands;
                SettingScreenKt.PublicInformationScreen(vm, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            default:
                StoryLineScreenKt.StoryLineScreen(vm, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
        }
    }
}
