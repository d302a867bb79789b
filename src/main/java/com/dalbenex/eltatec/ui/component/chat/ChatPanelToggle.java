/*
 * Starts a settle of the chat bottom panel from a fixed start offset, handing settle the coroutine
 * scope and the onToggle callback. Mode 0 targets the opposite of the panel's current collapsed
 * state and returns true, for callers that read a Boolean. Every other mode settles to the current
 * state and returns Unit.
 */
package com.dalbenex.eltatec.ui.component.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

public final class ChatPanelToggle implements Function0 {
    public final int mode;
    public final ChatBottomPanelCollapse collapse;
    public final Function0 onToggle;
    public final CoroutineScope scope;
    public final float startOffset;

    public ChatPanelToggle(ChatBottomPanelCollapse collapse, Function0 onToggle, CoroutineScope scope, float startOffset, int mode) {
        this.mode = mode;
        this.collapse = collapse;
        this.onToggle = onToggle;
        this.scope = scope;
        this.startOffset = startOffset;
    }

    @Override
    public final Object invoke() {
        Object result;
        switch (this.mode) {
            default: {
                // Passing the present state settles the panel back to where it already is,
                // starting from startOffset.
                boolean collapsed = this.collapse.isCollapsed();
                ChatBottomPanelCollapseKt.settle(this.collapse, collapsed, this.startOffset, 0f, this.scope, this.onToggle);
                result = Unit.INSTANCE;
                break;
            }
            case 0: {
                // Reads isCollapsed at call time, so repeated calls alternate; e.g. collapsed true
                // gives target false.
                boolean target = !this.collapse.isCollapsed();
                ChatBottomPanelCollapseKt.settle(this.collapse, target, this.startOffset, 0f, this.scope, this.onToggle);
                result = Boolean.TRUE;
                break;
            }
        }

        return result;
    }
}
