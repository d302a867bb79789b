/*
 * Builds a no-argument callback that computes a new ActivityPanelColumnState and passes it, with
 * the current state, focus manager, change callback and context, to
 * AdaptiveActivityPanelLayoutKt.onColumnStateChanged. The variant fixed at construction picks the
 * rule: 0 requests Third, 1 widens the panel, and any other value narrows it. Every input is
 * captured once in the constructor, so the target is derived from the state seen at construction,
 * not from any later value. Variant 0 returns Unit, while the widen and narrow branches return
 * Boolean.TRUE.
 */
package com.dalbenex.eltatec.ui.component.main;

import android.content.Context;

import androidx.compose.ui.focus.FocusManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ActivityPanelToggleAction implements Function0 {

    /**
     * Selects the branch in invoke: 0 always targets Third, 1 steps the panel wider, any other
     * value steps it narrower.
     */
    public final int variant;

    public final ActivityPanelColumnState columnState;

    public final FocusManager focusManager;

    public final Context context;

    public final Function1 onColumnStateChange;

    public ActivityPanelToggleAction(ActivityPanelColumnState activityPanelColumnState, FocusManager focusManager, Function1 function1, Context context, int variant) {
        this.variant = variant;
        this.columnState = activityPanelColumnState;
        this.focusManager = focusManager;
        this.onColumnStateChange = function1;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // The current state does not matter here: Hidden, Third and Expanded are all sent
                // towards Third.
                AdaptiveActivityPanelLayoutKt.onColumnStateChanged(this.columnState, this.focusManager, this.onColumnStateChange, this.context, ActivityPanelColumnState.Third);
                return Unit.INSTANCE;
            case 1:
                // Widen: hidden goes to a third, anything else to expanded
                Function1 function1 = this.onColumnStateChange;
                Context context = this.context;
                ActivityPanelColumnState hidden = ActivityPanelColumnState.Hidden;
                ActivityPanelColumnState current = this.columnState;
                // Worked steps: Hidden becomes Third, Third becomes Expanded, and Expanded asks
                // for Expanded again, so the change call is still made when the state is already
                // at the top.
                AdaptiveActivityPanelLayoutKt.onColumnStateChanged(current, this.focusManager, function1, context, current == hidden ? ActivityPanelColumnState.Third : ActivityPanelColumnState.Expanded);
                return Boolean.TRUE;
            default:
                // Narrow: expanded goes to a third, anything else to hidden
                Function1 function12 = this.onColumnStateChange;
                Context context2 = this.context;
                ActivityPanelColumnState expanded = ActivityPanelColumnState.Expanded;
                ActivityPanelColumnState current2 = this.columnState;
                // Worked steps: Expanded becomes Third, Third becomes Hidden, and Hidden asks for
                // Hidden again, so repeated narrowing keeps issuing the same request.
                AdaptiveActivityPanelLayoutKt.onColumnStateChanged(current2, this.focusManager, function12, context2, current2 == expanded ? ActivityPanelColumnState.Third : ActivityPanelColumnState.Hidden);
                return Boolean.TRUE;
        }
    }
}
