/*
 * Keeps a produceState value in step with the keyboard. On each global layout pass it checks
 * whether the keyboard is open for the stored view and writes that Boolean into the scope.
 * DeferredActionRunnable kind 3 later removes a listener of this type from its observer.
 */
package com.dalbenex.eltatec.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.compose.runtime.ProduceStateScope;

public final class GlobalLayoutStateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ProduceStateScope scope;
    public final View view;

    public GlobalLayoutStateListener(ProduceStateScope produceStateScope, View view) {
        this.scope = produceStateScope;
        this.view = view;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        // Recomputed on every layout pass, not only on keyboard changes.
        Boolean keyboardOpen = ExtensionUtilsKt.isKeyboardOpen(this.view);
        ProduceStateScope produceStateScope = this.scope;
        produceStateScope.setValue(keyboardOpen);
    }
}
