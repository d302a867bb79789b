/*
 * Runs one of nine small no-argument actions on a single Object target. The mode chosen at
 * construction decides both the target's type and the result. Any mode outside 0 to 7 takes the
 * default branch.
 */
package com.eltatec.ui.component.main.screen;

public final class SwitchableThunk implements kotlin.jvm.functions.Function0 {
    public final java.lang.Object target;
    public final int mode;
    /**
     * target must match the type its mode casts it to in invoke, or the call throws
     * ClassCastException.
     */
    public SwitchableThunk(java.lang.Object target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }
    
    @java.lang.Override()
    public final java.lang.Object invoke() {
        switch (this.mode) {
            case 0: {
                // Reads the first slot of the array at each call, so later writes to that slot are
                // seen.
                return ((androidx.compose.ui.geometry.Rect[])this.target)[0];
            }
            case 1: {
                com.dalbenex.eltatec.utils.AppFeedback.INSTANCE.showMessage((java.lang.String)this.target);
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                return ((com.eltatec.ui.component.main.screen.HomeNotificationPresentation)this.target).getFinishedIds();
            }
            case 3: {
                ((com.eltatec.ui.component.main.screen.DatePickerStepAction)this.target).invoke();
                return java.lang.Boolean.TRUE;
            }
            case 4: {
                float progress = ((java.lang.Number)((androidx.compose.animation.core.Animatable)this.target).getValue()).floatValue();
                // Maps the animation progress onto a scale from 0.9375 to 1.
                float f2 = kotlin.ranges.RangesKt.coerceIn(progress, 0.0F, 1.0F) * 0.0625F + 0.9375F;
                // For example, progress 0.5 gives 0.5 * 0.0625 + 0.9375 = 0.96875, and any
                // progress above 1 gives exactly 1.
                return java.lang.Float.valueOf(f2);
            }
            case 5: {
                ((com.dalbenex.eltatec.ui.component.main.MainActivity)this.target).signOutAndResetSession();
                return kotlin.Unit.INSTANCE;
            }
            case 6: {
                return java.lang.Boolean.valueOf(((androidx.compose.foundation.ScrollState)this.target).isScrollInProgress());
            }
            case 7: {
                com.eltatec.ui.component.main.screen.SquareMeasurementBudget budget = (com.eltatec.ui.component.main.screen.SquareMeasurementBudget)this.target;
                java.lang.Long deadline = budget.getDeadline();
                long now = ((java.lang.Number)budget.getClock().invoke()).longValue();
                // Returns true when the budget has no deadline. Otherwise the deadline must be set
                // and more than 1,000,000 clock units away. With a deadline of 5,000,000 and now
                // at 4,500,000, the sum 5,500,000 is not below it, so the result is false.
                return java.lang.Boolean.valueOf(!budget.getHasDeadline() || deadline != null && now + 1000000L < deadline.longValue());
            }
            default: {
                ((com.eltatec.ui.component.main.screen.WikiTitleClickHandler)this.target).invoke();
                return java.lang.Boolean.TRUE;
            }
        }
    }
}
