/*
 * A supplier that reads one value from the captured PagerState each time it is called, with $$id
 * choosing which. Ids 0 and default give the current page, id 1 whether a scroll is in progress,
 * id 2 the settled page, and ids 3 to 5 a Pair of the scroll flag and the settled page.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.pager.PagerState;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class PagerStateProvider implements Function0 {
   public final int $$id;
   public final PagerState $pagerState;

   public PagerStateProvider(PagerState pagerState, int i) {
        this.$$id = i;
        this.$pagerState = pagerState;
   }

    @Override
    public final Object invoke() {
        // Results are returned as Object, so a caller must cast to Integer, Boolean or Pair to
        // match the id it built the instance with.
        switch (this.$$id) {
            case 0:
                return this.$pagerState.getCurrentPage();
            case 1:
                return this.$pagerState.isScrollInProgress();
            case 2:
                return this.$pagerState.getSettledPage();
            case 3:
                PagerState pagerState = this.$pagerState;
                // Reading both values in one call lets a caller check them together. For example,
                // it gets (false, 3) once scrolling has stopped on page 3.
                return new Pair(pagerState.isScrollInProgress(), pagerState.getSettledPage());
            case 4:
                PagerState pagerState2 = this.$pagerState;
                return new Pair(pagerState2.isScrollInProgress(), pagerState2.getSettledPage());
            case 5:
                PagerState pagerState3 = this.$pagerState;
                return new Pair(pagerState3.isScrollInProgress(), pagerState3.getSettledPage());
            default:
                return this.$pagerState.getCurrentPage();
        }
    }
}
