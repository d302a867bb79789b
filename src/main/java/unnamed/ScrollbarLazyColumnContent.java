/*
 * Restart lambda that re-invokes ScrollbarUtilKt.LazyColumnWithScrollbar with the arguments
 * captured at construction, for the Compose runtime to call when that composable's scope
 * recomposes. invoke receives the Composer and an Integer it ignores, rebuilds the changed mask
 * from the captured value and forwards every argument in the same order as the constructor
 * parameters.
 */
package unnamed;

import androidx.compose.foundation.gestures.FlingBehavior;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScrollbarLazyColumnContent implements Function2 {
    public final List items;
    public final Modifier modifier;
    public final LazyListState listState;
    public final PaddingValues contentPadding;
    public final FlingBehavior flingBehavior;
    public final Alignment.Horizontal horizontalAlignment;
    public final Function1 content;
    /**
     * Changed mask captured from the original call; only this one is recomputed before being
     * passed on, while changed2 is forwarded unchanged.
     */
    public final int changed;
    public final int changed2;

    public ScrollbarLazyColumnContent(List items, Modifier modifier, LazyListState listState,
                                      PaddingValues contentPadding, Alignment.Horizontal horizontalAlignment,
                                      FlingBehavior flingBehavior, Function1 content, int changed, int changed2) {
        this.items = items;
        this.modifier = modifier;
        this.listState = listState;
        this.contentPadding = contentPadding;
        this.horizontalAlignment = horizontalAlignment;
        this.flingBehavior = flingBehavior;
        this.content = content;
        this.changed = changed;
        this.changed2 = changed2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Setting bit 0 marks the call as forced so Compose does not skip it, and
        // updateChangedFlags then adjusts the remaining bits before they are passed on.
        int flags = RecomposeScopeImplKt.updateChangedFlags(
                this.changed | 1
        );
        List list = this.items;
        Modifier mod = this.modifier;
        LazyListState state = this.listState;
        PaddingValues contentPadding = this.contentPadding;
        Alignment.Horizontal horiz = this.horizontalAlignment;
        FlingBehavior fling = this.flingBehavior;
        Function1 content = this.content;

        ScrollbarUtilKt.LazyColumnWithScrollbar(
                list, mod, state, contentPadding, horiz, fling, content, composer, flags, this.changed2
        );
        return Unit.INSTANCE;
    }
}
