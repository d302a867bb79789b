/*
 * Click action that closes a boolean UI state and opens a content item through the MainViewModel.
 * Both kinds run the same steps: set the state to false, look the item up again by its content
 * code with findContent, and pass the result to openContent.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.websocket.ContentItem;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContentOpenAction implements Function0 {
    public final int kind;
    public final MainViewModel viewModel;
    public final ContentItem item;
    public final MutableState state;

    public ContentOpenAction(MainViewModel mainViewModel, ContentItem contentItem, MutableState mutableState, int i) {
        this.kind = i;
        this.viewModel = mainViewModel;
        this.item = contentItem;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // The state is cleared before opening, so whatever it shows is already dismissed
                // when openContent runs; what gets opened is the view model's lookup by code, not
                // the captured item itself.
                this.state.setValue(Boolean.FALSE);
                this.viewModel.openContent(this.viewModel.findContent(this.item.getContentCode()));
                return Unit.INSTANCE;
            default:
                this.state.setValue(Boolean.FALSE);
                this.viewModel.openContent(this.viewModel.findContent(this.item.getContentCode()));
                return Unit.INSTANCE;
        }
    }
}
