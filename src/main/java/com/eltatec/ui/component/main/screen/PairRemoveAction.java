/*
 * A callback that removes the captured Pair from the captured SnapshotStateList. Both id branches
 * do the same thing.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.snapshots.SnapshotStateList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PairRemoveAction implements Function0 {
   public final int $$id;
   public final SnapshotStateList $list;
   public final Pair $reaction;

   public PairRemoveAction(SnapshotStateList snapshotStateList, Pair pair, int i) {
        this.$$id = i;
        this.$list = snapshotStateList;
        this.$reaction = pair;
   }

    @Override
    public final Object invoke() {
        int i = this.$$id;
        Pair pair = this.$reaction;
        SnapshotStateList snapshotStateList = this.$list;
        switch (i) {
            case 0:
                // List.remove drops only the first element equal to the pair and does nothing when
                // none is left, so a repeated call is harmless. Because the list is snapshot
                // state, readers of it see the change.
                snapshotStateList.remove(pair);
                return Unit.INSTANCE;
            default:
                snapshotStateList.remove(pair);
                return Unit.INSTANCE;
        }
    }
}
