/*
 * Restart callback for three composables, each bound to its own constructor. Kind 0 redraws
 * ComposerSteppedPickerKt.ComposerArcTimePicker, kind 1 redraws
 * StorylineDateScrubberKt.StorylineDateScrubber and kind 2 redraws
 * ExtensionUtilsKt.CustomRiveAnimationView. The three Object fields and three int fields mean
 * different things for each kind. invoke therefore casts them by kind and reads each number from
 * the slot its constructor filled. In each branch one int is ORed with 1 and passed through
 * updateChangedFlags, and the Integer argument is only unboxed.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import app.rive.runtime.kotlin.core.Alignment;

import com.dalbenex.eltatec.utils.ExtensionUtilsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickerOrScrubberComposable implements Function2 {
    // Selects which composable invoke() renders.
    public final int kind;
    /**
     * For kind 0 the first picker number. For kind 1 the int that follows the items list. For kind
     * 2 the int passed second to CustomRiveAnimationView.
     */
    public final int firstNumber;
    /**
     * The second picker number for kind 0. For kinds 1 and 2 it is the changed-flags word that
     * gets bit 0 set.
     */
    public final int secondNumber;
    public final Object firstArgument;
    public final Object secondArgument;
    public final Object thirdArgument;
    /**
     * Holds the changed flags for kind 0. For kinds 1 and 2 it is the trailing default-flags
     * argument and skips updateChangedFlags.
     */
    public final int thirdNumber;

    /**
     * Sets kind 0 and stores flags in thirdNumber, the word invoke re-marks. For example, flags 4
     * is sent as updateChangedFlags(5).
     */
    public PickerOrScrubberComposable(int p5, int p6, Function1 p2, Function1 p3, Function0 p4, int flags) {
        this.kind = 0;
        this.firstNumber = p5;
        this.secondNumber = p6;
        this.firstArgument = p2;
        this.secondArgument = p3;
        this.thirdArgument = p4;
        this.thirdNumber = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                Function1 onFirstChange = (Function1) this.firstArgument;
                Function1 onSecondChange = (Function1) this.secondArgument;
                Function0 onDone = (Function0) this.thirdArgument;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // Only this branch takes its changed flags from thirdNumber. ComposerArcTimePicker
                // receives no default-flags argument.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.thirdNumber | 1);
                ComposerSteppedPickerKt.ComposerArcTimePicker(this.firstNumber, this.secondNumber, onFirstChange, onSecondChange, onDone, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                LazyListState listState = (LazyListState) this.firstArgument;
                List items = (List) this.secondArgument;
                Modifier modifier = (Modifier) this.thirdArgument;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.secondNumber | 1);
                StorylineDateScrubberKt.StorylineDateScrubber(listState, items, this.firstNumber, modifier, composer, updateChangedFlags, this.thirdNumber);
                return Unit.INSTANCE;
            }
            default: {
                Modifier modifier = (Modifier) this.firstArgument;
                String str = (String) this.secondArgument;
                Alignment alignment = (Alignment) this.thirdArgument;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.secondNumber | 1);
                ExtensionUtilsKt.CustomRiveAnimationView(modifier, this.firstNumber, str, alignment, composer, updateChangedFlags, this.thirdNumber);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Sets kind 1. p4 goes into secondNumber as the changed flags, and flags goes into thirdNumber
     * as the default flags.
     */
    public PickerOrScrubberComposable(LazyListState listState, List items, int p2, Modifier modifier, int p4, int flags) {
        this.kind = 1;
        this.firstArgument = listState;
        this.secondArgument = items;
        this.firstNumber = p2;
        this.thirdArgument = modifier;
        this.secondNumber = p4;
        this.thirdNumber = flags;
    }

    /**
     * Sets kind 2 with the same flag layout as kind 1: i2 becomes the changed flags and flags the
     * default flags.
     */
    public PickerOrScrubberComposable(Modifier modifier, int i, String str, Alignment alignment, int i2, int flags) {
        this.kind = 2;
        this.firstArgument = modifier;
        this.firstNumber = i;
        this.secondArgument = str;
        this.thirdArgument = alignment;
        this.secondNumber = i2;
        this.thirdNumber = flags;
    }
}
