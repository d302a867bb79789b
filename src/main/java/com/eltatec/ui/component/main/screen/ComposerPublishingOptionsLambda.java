/*
 * Replays ComposerPublishingOptions with the captured view model, outside flag, icon top padding,
 * overlay flag and return-inside callback. This happens when the Compose runtime invokes it with a
 * Composer; the second argument is ignored. Both branches of the id switch make the same call, so
 * $id does not change the result.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;

public final class ComposerPublishingOptionsLambda implements Function2 {
    public final int $id;
    public final MainViewModel $viewModel;
    public final boolean $isOutside;
    public final float $iconTopPadding;
    public final boolean $canShowOutsideOverlay;
    public final Function0<Unit> $onReturnInside;
    public final int $$changed;
    public final int $$default;

    /**
     * Argument order matters here: i becomes $$changed, i2 becomes $$default and the last int, i3,
     * becomes the branch id. Swapping them would pass wrong change bits.
     */
    public ComposerPublishingOptionsLambda(MainViewModel mainViewModel, boolean z, float f, boolean z2, Function0 function0, int i, int i2, int i3) {
        this.$id = i3;
        this.$viewModel = mainViewModel;
        this.$isOutside = z;
        this.$iconTopPadding = f;
        this.$canShowOutsideOverlay = z2;
        this.$onReturnInside = function0;
        this.$$changed = i;
        this.$$default = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$id) {
            case 0:
                {
                    Composer composer = (Composer) obj;
                    // Bit 0 of $$changed is set before updateChangedFlags, while $$default is
                    // passed as stored.
                    ComposerPublishingOptionsKt.ComposerPublishingOptions(this.$viewModel, this.$isOutside, this.$iconTopPadding, this.$canShowOutsideOverlay, this.$onReturnInside, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                    return Unit.INSTANCE;
                }
            // Any id other than 0 lands here and repeats the case 0 call with the same arguments.
            default:
                {
                    Composer composer2 = (Composer) obj;
                    ComposerPublishingOptionsKt.ComposerPublishingOptions(this.$viewModel, this.$isOutside, this.$iconTopPadding, this.$canShowOutsideOverlay, this.$onReturnInside, composer2, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                    return Unit.INSTANCE;
                }
        }
    }
}
