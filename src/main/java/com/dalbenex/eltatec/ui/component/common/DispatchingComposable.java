/*
 * Repeats a call to one of six composables chosen by index: FcBentoStatCard, ContactsView,
 * ComposerTimeHeader, IntimacyActivityGrid, ReactiveViewAnnotation, or
 * SquarePackingPreparation_IColEu4 for any other index. The four Object slots hold differently
 * typed arguments for each target. invoke reads the slots in the order the target's parameter list
 * needs, which is not slot order: for index 0 it reads value0, value2, value3, then value1. Both
 * constructors store index as given, so the caller must match constructor, slot contents and
 * index. A mismatch only shows up as ClassCastException when invoke runs.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import com.mapbox.maps.ViewAnnotationOptions;
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener;
import com.dalbenex.eltatec.data.model.websocket.ContentListKey;
import com.dalbenex.eltatec.ui.component.main.MainActivity;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.eltatec.ui.component.main.screen.CirclesScreenKt;
import com.eltatec.ui.component.main.screen.ComposerTimePresentationKt;
import com.eltatec.ui.component.main.screen.IntimacyActivityGridKt;
import com.eltatec.ui.component.main.screen.ReactiveViewAnnotationKt;
import com.eltatec.ui.component.main.screen.SquarePackingPreparationKt;

import java.time.LocalDate;
import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Calls one of several composables again with the captured arguments; {@code index} selects which.
 */
public final class DispatchingComposable implements Function2 {
    /**
     * 0 FcBentoStatCard, 1 ContactsView, 2 ComposerTimeHeader, 3 IntimacyActivityGrid, 4
     * ReactiveViewAnnotation, anything else SquarePackingPreparation_IColEu4.
     */
    public final int index;
    public final Object value0;
    public final Object value1;
    public final Object value2;
    public final Object value3;
    public final int changedBits;
    public final int defaultBits;

    /**
     * Puts its third parameter into value3 and its fourth into value1, so callers pass arguments
     * in target order with the modifier or second callback last; for index 0 that is text, text,
     * onClick, modifier.
     */
    public DispatchingComposable(
            final Object value0,
            final Object value2,
            final Function function,
            final Object value1,
            final int changedBits,
            final int defaultBits,
            final int index
    ) {
        this.index = index;
        this.value0 = value0;
        this.value2 = value2;
        this.value3 = function;
        this.value1 = value1;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    /**
     * Unlike the other constructor, keeps parameters in slot order and types value1 as a Modifier,
     * so value3 here need not be a Function (the fallback branch reads it as a Dp).
     */
    public DispatchingComposable(
            final Object value0,
            final Modifier modifier,
            final Object value2,
            final Object value3,
            final int changedBits,
            final int defaultBits,
            final int index
    ) {
        this.index = index;
        this.value0 = value0;
        this.value1 = modifier;
        this.value2 = value2;
        this.value3 = value3;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        if (this.index == 0) {
            String firstText = (String) this.value0;
            String secondText = (String) this.value2;
            Function0 onClick = (Function0) this.value3;
            Modifier modifier = (Modifier) this.value1;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            FcBentoGroupBoxKt.FcBentoStatCard(firstText, secondText, onClick, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        // Index 1 reads both callbacks as Function1 and passes value3 first and value1 second to
        // ContactsView.
        if (this.index == 1) {
            MainActivity activity = (MainActivity) this.value0;
            List contacts = (List) this.value2;
            Function1 firstCallback = (Function1) this.value3;
            Function1 secondCallback = (Function1) this.value1;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            CirclesScreenKt.ContactsView(activity, contacts, firstCallback, secondCallback, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        if (this.index == 2) {
            String text = (String) this.value0;
            Modifier modifier = (Modifier) this.value1;
            Function2 firstContent = (Function2) this.value2;
            Function2 secondContent = (Function2) this.value3;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            ComposerTimePresentationKt.ComposerTimeHeader(text, modifier, firstContent, secondContent, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        // Index 3 expects value2 to be a java.time.LocalDate.
        if (this.index == 3) {
            List items = (List) this.value0;
            LocalDate date = (LocalDate) this.value2;
            Function1 callback = (Function1) this.value3;
            Modifier modifier = (Modifier) this.value1;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            IntimacyActivityGridKt.IntimacyActivityGrid(items, date, callback, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        if (this.index == 4) {
            ViewAnnotationOptions options = (ViewAnnotationOptions) this.value0;
            Modifier modifier = (Modifier) this.value1;
            OnViewAnnotationUpdatedListener listener = (OnViewAnnotationUpdatedListener) this.value2;
            Function2 content = (Function2) this.value3;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            ReactiveViewAnnotationKt.ReactiveViewAnnotation(options, modifier, listener, content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        // Fallback for index 5 and any other unmatched value; value3 must be a Dp, which only the
        // second constructor can store.
        MainViewModel viewModel = (MainViewModel) this.value0;
        Modifier modifier = (Modifier) this.value1;
        ContentListKey key = (ContentListKey) this.value2;
        Dp size = (Dp) this.value3;
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        // Changed flags and defaultBits are forwarded the same way as in every other branch: bit 0
        // is set, then the value goes through updateChangedFlags.
        SquarePackingPreparationKt.SquarePackingPreparation_IColEu4(viewModel, modifier, key, size, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
