/*
 * Restarts either the collapsible chat bottom panel surface or the readable legal document
 * composable from a (Composer, Int) call. Both targets take a modifier, two floats, a trailing
 * callback and two flag ints, so one set of fields serves both. The state, content, extra and
 * callback fields hold different types per mode. The first constructor sets mode 0 and the second
 * sets 1, and invoke treats every non-zero mode as the legal document.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.common.ReadableLegalDocumentKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ChatPanelSurfaceLambda implements Function2 {
    public final int mode;
    public final Object state;
    public final Object content;
    public final Object extra;
    public final Modifier modifier;
    /**
     * The two floats are passed unchanged as the fifth and sixth arguments in both modes.
     */
    public final float horizontalPadding;
    public final float verticalPadding;
    /**
     * Typed as kotlin.Function so it can hold mode 0's Function2 header or mode 1's Function1 link
     * handler.
     */
    public final Function callback;
    public final int changedFlags;
    public final int extraFlags;

    /**
     * Mode 0: content is the three-argument panel body and extra the dismiss callback.
     */
    public ChatPanelSurfaceLambda(ChatBottomPanelCollapse state, Function3 content, Function0 extra, Modifier modifier, float horizontalPadding, float verticalPadding, Function2 callback, int changedFlags, int extraFlags) {
        this.mode = 0;
        this.state = state;
        this.content = content;
        this.extra = extra;
        this.modifier = modifier;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.callback = callback;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    /**
     * Mode 1: state is the document text, content the scroll state and extra the padding, stored
     * under the shared field names rather than their meaning here.
     */
    public ChatPanelSurfaceLambda(String state, Modifier modifier, ScrollState content, PaddingValues extra, float horizontalPadding, float verticalPadding, Function1 callback, int changedFlags, int extraFlags) {
        this.mode = 1;
        this.state = state;
        this.modifier = modifier;
        this.content = content;
        this.extra = extra;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.callback = callback;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    private final Unit invoke(Composer _composer, int _changed) {
        switch (this.mode) {
            case 0: {
                ChatBottomPanelCollapse collapse = (ChatBottomPanelCollapse) this.state;
                Function3 panelContent = (Function3) this.content;
                Function0 onDismiss = (Function0) this.extra;
                Function2 header = (Function2) this.callback;
                // Both branches set the low bit of the saved flags before updateChangedFlags and
                // ignore the incoming _changed.
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ChatBottomPanelCollapseKt.ChatBottomPanelSurface_3GLzNTs(collapse, panelContent, onDismiss, this.modifier, this.horizontalPadding, this.verticalPadding, header, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                String text = (String) this.state;
                ScrollState scrollState = (ScrollState) this.content;
                PaddingValues padding = (PaddingValues) this.extra;
                Function1 onLinkClick = (Function1) this.callback;
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ReadableLegalDocumentKt.ReadableLegalDocument_3GLzNTs(text, this.modifier, scrollState, padding, this.horizontalPadding, this.verticalPadding, onLinkClick, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Object invoke(Object _composer, Object _changed) {
        // Unboxes the changed argument through Number before calling the typed overload.
        return this.invoke((Composer) _composer, ((Number) _changed).intValue());
    }
}
