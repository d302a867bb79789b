/*
 * Click action that asks for a runtime permission tied to a login step. Kind 0 handles step 4 with
 * the notification permission, any other kind handles step 3 with both location permissions, and
 * either does nothing when the view model reports that the request is not needed.
 */
package com.dalbenex.eltatec.ui.component.login;

import android.os.Build;

import androidx.activity.compose.ManagedActivityResultLauncher;

import com.dalbenex.eltatec.utils.LocationCoordinator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class PermissionRequestAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ LoginViewModel viewModel;
    public final /* synthetic */ ManagedActivityResultLauncher launcher;

    public /* synthetic */ PermissionRequestAction(LoginViewModel viewModel, ManagedActivityResultLauncher launcher, int permission) {
        this.kind = permission;
        this.viewModel = viewModel;
        this.launcher = launcher;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LoginViewModel viewModel = this.viewModel;
                if (viewModel.shouldRequestPermission(4)) {
                    // POST_NOTIFICATIONS exists only from API 33, so on older versions there is
                    // nothing to ask and the step is marked complete directly.
                    if (Build.VERSION.SDK_INT >= 33) {
                        this.launcher.launch("android.permission.POST_NOTIFICATIONS");
                    } else {
                        viewModel.completeStep(4);
                    }
                }
                return Unit.INSTANCE;
            default:
                if (this.viewModel.shouldRequestPermission(3)) {
                    LocationCoordinator.INSTANCE.getClass();
                    // Fine and coarse location are requested together in one array; the outcome
                    // arrives through the launcher's result callback rather than here.
                    this.launcher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                }
                return Unit.INSTANCE;
        }
    }
}
