package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/**
 * Compose content dispatcher for the main screen and the security dialogs.
 */
public final class MainActivityComposeContent implements Function2 {
    public final MainActivity activity;
    public final int kind;
    public final int flags;

    public MainActivityComposeContent(MainActivity activity, int flags, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        int kind = this.kind;
        Composer composer = (Composer) composerObject;
        // Unlike the other restart lambdas, the runtime's changed value is forwarded as is; a null
        // here would throw on unboxing.
        int intValue = (Integer) changed;
        switch (kind) {
            case 0:
                return MainActivity.recomposeMainScreenWithDialog(this.activity, this.flags, composer, intValue);
            case 1:
                return MainActivity.securityDialogsUpdate(this.activity, this.flags, composer, intValue);
            default:
                return MainActivity.securityDialogsRecompose(this.activity, this.flags, composer, intValue);
        }
    }
}
