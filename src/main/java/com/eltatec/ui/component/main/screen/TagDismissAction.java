/*
 * A callback that asks MainViewModel_UserActionsKt.removeUserTag to drop the captured Tag and then
 * sets $showOptions to FALSE. Both ids behave identically.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.websocket.Tag;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.MainViewModel_UserActionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TagDismissAction implements Function0 {

    public final int $$id;
   public final MutableState $showOptions;
   public final Tag $tag;
   public final MainViewModel $viewModel;

   public TagDismissAction(MainViewModel viewModel, Tag tag, MutableState mutableState, int i) {
        this.$$id = i;
        this.$viewModel = viewModel;
        this.$tag = tag;
        this.$showOptions = mutableState;
   }

    @Override
    public final Object invoke() {
        int i = this.$$id;
        final MutableState mutableState = this.$showOptions;
        MainViewModel viewModel = this.$viewModel;
        switch (i) {
            case 0:
                // The removal request comes before the options state is closed, so if
                // removeUserTag throws, the options stay shown.
                MainViewModel_UserActionsKt.removeUserTag(viewModel, this.$tag);
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                MainViewModel_UserActionsKt.removeUserTag(viewModel, this.$tag);
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
