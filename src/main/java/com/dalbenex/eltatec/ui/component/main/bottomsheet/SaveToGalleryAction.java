/*
 * Click action that sets visibleState to false and starts saving a chat message to the gallery. It
 * clears the state on the calling thread, then launches saveToGallery in the given scope with the
 * view model, context, layout, composition context, message, and three states for progress,
 * capture and layout.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import android.content.Context;

import androidx.compose.runtime.CompositionContext;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.dalbenex.eltatec.data.model.DynamicLayout;
import com.dalbenex.eltatec.data.model.Message;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

public final class SaveToGalleryAction implements Function0 {
    public final MutableState visibleState;
    public final CoroutineScope scope;
    public final MainViewModel mainViewModel;
    public final Context context;
    public final DynamicLayout dynamicLayout;
    public final CompositionContext compositionContext;
    public final MutableState captureState;
    public final Message message;
    public final MutableState progressState;
    public final State layoutState;

    public SaveToGalleryAction(Context context, CompositionContext compositionContext, MutableState visibleState, MutableState captureState, MutableState progressState, State layoutState, DynamicLayout dynamicLayout, Message message, MainViewModel mainViewModel, CoroutineScope scope) {
        this.visibleState = visibleState;
        this.scope = scope;
        this.mainViewModel = mainViewModel;
        this.context = context;
        this.dynamicLayout = dynamicLayout;
        this.compositionContext = compositionContext;
        this.captureState = captureState;
        this.message = message;
        this.progressState = progressState;
        this.layoutState = layoutState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The state is cleared before the coroutine is launched, so the change is already applied
        // when saveToGallery starts; invoke returns without waiting for the save to finish.
        this.visibleState.setValue(false);
        // The lambda reads the fields through this, so the coroutine keeps a reference to this
        // action for as long as it runs. progressState and captureState are passed as MutableState
        // holders rather than as their current values.
        BuildersKt.launch(this.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (coroutineScope, continuation) -> ChatContentViewSheetKt.saveToGallery(this.mainViewModel, this.context, this.dynamicLayout, this.compositionContext, this.message, this.progressState, this.captureState, this.layoutState, continuation));
        return Unit.INSTANCE;
    }
}
