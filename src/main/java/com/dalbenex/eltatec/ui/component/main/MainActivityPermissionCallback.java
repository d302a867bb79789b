/*
 * Turns a permission dialog button into a Function0 bound to one MainActivity and one
 * PermissionType; kind 0 reports a dismiss and any other kind reports a confirm.
 */
package com.dalbenex.eltatec.ui.component.main;

import com.dalbenex.eltatec.utils.PermissionType;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityPermissionCallback implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final PermissionType permissionType;

    public MainActivityPermissionCallback(MainActivity activity, PermissionType permissionType, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.permissionType = permissionType;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Both branches pass the same final permissionType, so one instance always reports on the
        // permission it was built for.
        switch (this.kind) {
            case 0:
                this.activity.onPermissionDialogDismiss(this.permissionType);
                return Unit.INSTANCE;
            default:
                this.activity.onPermissionDialogConfirm(this.permissionType);
                return Unit.INSTANCE;
        }
    }
}
