/*
 * Samples list scroll state on each call and packs three Booleans into a Triple. All three are
 * read fresh from the captured MutableState and LazyListState, so the result reflects the moment
 * of the call.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.MutableState;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

public final class ScrollStateTripleProvider implements Function0 {
    public final LazyListState listState;
    /**
     * Compared inclusively against ChatScreenKt.remainingScrollToBottom. With a threshold of 48, a
     * remaining distance of 48 gives true and 49 gives false.
     */
    public final float threshold;
    public final MutableState flagState;

    public ScrollStateTripleProvider(LazyListState lazyListState, float f, MutableState mutableState) {
        this.listState = lazyListState;
        this.threshold = f;
        this.flagState = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        LazyListState lazyListState = this.listState;
        MutableState mutableState = this.flagState;
        // (flag, scrolling, within threshold of the bottom)
        return new Triple(Boolean.valueOf(((Boolean) mutableState.getValue()).booleanValue()), Boolean.valueOf(lazyListState.isScrollInProgress()), Boolean.valueOf(ChatScreenKt.remainingScrollToBottom(lazyListState) <= this.threshold));
    }
}
