/*
 * Handles a click on a wiki title. When active and not loading, it cancels any job held in
 * jobState, sets visibleState to true and stores a fresh WikiRevealedTitle for the item's id in
 * titleState. It then launches LeaveRevealedTitleKt.leaveRevealedTitle with timeoutMillis in scope
 * and keeps that job in jobState. onItemClick is called with the item on every click, whatever the
 * flags.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.UserEncyclopediaItem;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class WikiTitleClickHandler implements Function0 {
    public final boolean active;
    public final MutableState titleState;
    public final boolean loading;
    public final UserEncyclopediaItem item;
    public final Function1 onItemClick;
    public final MutableState jobState;
    public final MutableState visibleState;
    public final long timeoutMillis;
    public final CoroutineScope scope;

    public WikiTitleClickHandler(boolean active, boolean loading, UserEncyclopediaItem item, Function1 onItemClick, MutableState titleState, CoroutineScope scope, MutableState jobState, MutableState visibleState, long timeoutMillis) {
        this.active = active;
        this.loading = loading;
        this.item = item;
        this.onItemClick = onItemClick;
        this.titleState = titleState;
        this.scope = scope;
        this.jobState = jobState;
        this.visibleState = visibleState;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final Object invoke() {
        if (this.active && !this.loading) {
            // Cancelling before launching means jobState ends up holding only the newest job; two
            // quick clicks cancel the first job and keep the second.
            Job job = (Job)this.jobState.getValue();
            if (job != null) {
                job.cancel(null);
            }
            this.visibleState.setValue(true);
            WikiRevealedTitle currentEntry = new WikiRevealedTitle(this.item.getId(), false);
            // A new object replaces whatever titleState held, even when the id is the same.
            this.titleState.setValue(currentEntry);
            long stage = this.timeoutMillis;
            // Copied into locals so the lambda captures these two values rather than the handler
            // itself.
            MutableState titleState = this.titleState;
            Function2<CoroutineScope, Continuation<? super Unit>, Object> lambda = (coroutineScope, continuation) -> LeaveRevealedTitleKt.leaveRevealedTitle(stage, titleState, continuation);
            // An empty context and DEFAULT start run the coroutine in scope's own context,
            // scheduled at once; the returned Job replaces the cancelled one in jobState.
            this.jobState.setValue(BuildersKt.launch(this.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, lambda));
        }
        // Also runs when inactive or loading, and comes after any reveal work above.
        this.onItemClick.invoke(this.item);
        return Unit.INSTANCE;
    }
}
