/*
 * A click handler that adds one of the user's own reactions to a square. When $remainingCount is
 * zero or below, it only calls $onDismiss. Otherwise it moves one unit from the remaining count to
 * the self count and stores the new self count on the Square. It then bumps the visible counter,
 * appends a pair of the visible index and a special flag to $reactions, plays a sound if the
 * context is an Activity, and sends an interest update. The three int states and the list are
 * shared with the composable that created it.
 */
package com.eltatec.ui.component.main.screen;

import android.app.Activity;
import android.content.Context;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.UserInterest;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.ui.component.theme.SoundEffectKt;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReactionTapAction implements Function0 {
   public final Context $context;
   public final Function0 $onDismiss;
   public final SnapshotStateList $reactions;
   public final MutableIntState $remainingCount;
   public final MutableIntState $selfCount;
   public final Square $square;
   public final MainViewModel $viewModel;
   public final MutableIntState $visibleCount;

   public ReactionTapAction(Function0 function0, Square square, SnapshotStateList snapshotStateList, Context context, MainViewModel mainViewModel, MutableIntState mutableIntState, MutableIntState mutableIntState2, MutableIntState mutableIntState3) {
        this.$onDismiss = function0;
        this.$square = square;
        this.$reactions = snapshotStateList;
        this.$context = context;
        this.$viewModel = mainViewModel;
        this.$remainingCount = mutableIntState;
        this.$selfCount = mutableIntState2;
        this.$visibleCount = mutableIntState3;
   }

    @Override
    public final Object invoke() {
        MutableIntState mutableIntState = this.$remainingCount;
        // A remaining count of 0, or a negative one, only dismisses, and none of the counters or
        // the list change.
        if (mutableIntState.getIntValue() <= 0) {
            this.$onDismiss.invoke();
            return Unit.INSTANCE;
        }
        MutableIntState mutableIntState2 = this.$selfCount;
        // Traced example: self 3, remaining 2 and visible 5 become self 4, remaining 1 and visible
        // 6, and the list gains the pair (6, true).
        mutableIntState2.setIntValue(mutableIntState2.getIntValue() + 1);
        mutableIntState.setIntValue(mutableIntState.getIntValue() - 1);
        // The Square receives the self count after it has been incremented.
        this.$square.setSelfPlus(mutableIntState2.getIntValue());
        MutableIntState mutableIntState3 = this.$visibleCount;
        mutableIntState3.setIntValue(mutableIntState3.getIntValue() + 1);
        // the fourth own reaction plays a special sound
        boolean z = mutableIntState2.getIntValue() == 4;
        this.$reactions.add(new Pair(Integer.valueOf(mutableIntState3.getIntValue()), Boolean.valueOf(z)));
        Context context = this.$context;
        // Any Context that is not an Activity skips the sound, but the list entry and the interest
        // update still happen.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            if (z) {
                SoundEffectKt.playSound(activity, "mandolin-strum.mp3");
            } else {
                SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Reaction);
            }
        }
        // The update is sent on every non-dismiss tap, carrying the square's id and the fixed
        // values 1.0, 1 and 1.
        this.$viewModel.squareInterestUpdate(new UserInterest(null, this.$square.getId(), 1.0d, 1, 1));
        return Unit.INSTANCE;
    }
}
