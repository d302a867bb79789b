/*
 * Click action for a post header. mode chooses what a tap does. Mode 0 opens the navigation menu
 * or searches the poster's user code. Modes 1 and 2 target the post's author, and modes 3 and up
 * target the quoted author. Every mode except the menu case first sets the shared state back to
 * false, then calls one of the render context's callbacks with fields read from the header.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PostHeaderClickAction implements Function0 {
    /**
     * Shared boolean state. Mode 0 sets it to true to open the menu, and every other mode sets it
     * to false before calling its callback.
     */
    public final MutableState state;
    public final int mode;
    public final DynamicLayoutRenderContext context;

    public final DynamicLayoutNode.PostHeader header;



    /**
     * Constructor for mode 0.
     */
    public PostHeaderClickAction(MutableState state, DynamicLayoutNode.PostHeader header, DynamicLayoutRenderContext context) {
        this.mode = 0;
        this.state = state;
        this.header = header;
        this.context = context;
    }

    /**
     * Constructor for the other modes. Values above 3 all take the default branch.
     */
    public PostHeaderClickAction(DynamicLayoutRenderContext context, DynamicLayoutNode.PostHeader header, MutableState state, int mode) {
        this.mode = mode;
        this.context = context;
        this.header = header;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        DynamicLayoutNode.PostHeader header = this.header;
        DynamicLayoutRenderContext context = this.context;
        MutableState topSearchState = this.state;
        
        switch (mode) {
            case 0:
                ProvidableCompositionLocal<DynamicLayoutPlaybackContext> dynamicLayoutPlaybackContext = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                // When the header opens the navigation menu, this takes priority and the user
                // search is skipped entirely.
                if (header.getOpensNavigationMenu()) {
                    topSearchState.setValue(true);
                    return unit;
                }
                // Only mode 0 skips blank user codes. The other modes pass their codes along as
                // they are.
                if (!StringsKt.isBlank(header.getUserCode())) {
                    context.getSearchUserClick().invoke(header.getUserCode());
                }
                return unit;
            case 1:
                topSearchState.setValue(false);
                context.getSearchUserClick().invoke(header.getUserCode());
                return unit;
            case 2:
                topSearchState.setValue(false);
                // Opens the channel with four fields in this order: user code, avatar URL, channel
                // code and text content.
                context.getSquareChannelOnclick().invoke(header.getUserCode(), header.getAvatarImageUrl(), header.getChannelCode(), header.getTextContent());
                return unit;
            case 3:
                topSearchState.setValue(false);
                context.getSearchUserClick().invoke(header.getQuoteUserCode());
                return unit;
            default:
                topSearchState.setValue(false);
                // Same callback as mode 2, but every argument comes from the quoted post's fields.
                context.getSquareChannelOnclick().invoke(header.getQuoteUserCode(), header.getQuoteAvatarImageUrl(), header.getQuoteChannelCode(), header.getQuoteName());
                unit = Unit.INSTANCE;
                return unit;
            
        }
    }
}
