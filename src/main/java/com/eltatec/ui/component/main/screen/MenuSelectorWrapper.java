/*
 * Replays one of five composable functions for a captured MainViewModel, picked by mode when
 * invoked with a Composer and an int. Modes 0 to 2 draw the circles selector, the circles index
 * menu and the channel edit sheet. Modes 3 and 4 both draw the settings selector, and any other
 * mode draws the square cup-size selector. Every call passes only the view model, the Composer and
 * the adjusted change mask.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MenuSelectorWrapper implements Function2 {
    public final MainViewModel viewModel;
    /**
     * Only one mask is captured; none of the called functions receives a defaults mask.
     */
    public final int changedBits;
    /**
     * Fixed at construction; values above 4, and negatives, fall through to the default branch.
     */
    public final int mode;

    public MenuSelectorWrapper(MainViewModel viewModel, int changedBits, int mode) {
        this.mode = mode;
        this.viewModel = viewModel;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
            Composer composer = (Composer)obj;
            ((Number)obj2).intValue();
            // Every mode sets the low bit of the mask.
            CirclesScreenKt.CirclesMenuSelector(this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
            case 1: {
            MainViewModel viewModel = this.viewModel;
            ((Number)obj2).intValue();
            CirclesScreenKt.CirclesIndexMenu(viewModel, (Composer)obj, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
            case 2: {
            MainViewModel viewModel = this.viewModel;
            ((Number)obj2).intValue();
            OneselfChannelSquareScreenKt.ChannelEditSheet(viewModel, (Composer)obj, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
            case 3: {
            Composer composer = (Composer)obj;
            ((Number)obj2).intValue();
            SettingScreenKt.SettingMenuSelector(this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
            case 4: {
            MainViewModel viewModel = this.viewModel;
            ((Number)obj2).intValue();
            // The settings index menu is the settings selector itself.
            SettingScreenKt.SettingMenuSelector(viewModel, (Composer)obj, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
            // Catches every mode outside 0 to 4, e.g. 5 or -1.
            default: {
            Composer composer = (Composer)obj;
            ((Number)obj2).intValue();
            SquareScreenKt.SquareCupSizeSelector(this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
            return Unit.INSTANCE;        }
        }
    }
}
