/*
 * Requests one group of Android runtime permissions through a captured ActivityResultLauncher,
 * chosen by id. Id 0 asks for fine location, 1 for Bluetooth scan, advertise and connect, 2 for
 * audio recording, 3 for camera, and any other id for phone state. The launcher's registered
 * callback receives the outcome.
 */
package com.eltatec.ui.component.main.screen;

import android.os.Build;

import androidx.activity.compose.ManagedActivityResultLauncher;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PermissionRequestAction implements Function0 {
    public final int id;
    public final ManagedActivityResultLauncher launcher;

    public PermissionRequestAction(ManagedActivityResultLauncher managedActivityResultLauncher, int i) {
        this.id = i;
        this.launcher = managedActivityResultLauncher;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = this.id;
        ManagedActivityResultLauncher managedActivityResultLauncher = this.launcher;
        switch (i) {
            case 0: {
                // Each branch passes a String array, so the launcher must accept an array of
                // permission names.
                managedActivityResultLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
                return unit;
            }
            case 1: {
                // The Bluetooth runtime permissions only exist from Android 12 on
                if (Build.VERSION.SDK_INT >= 31) {
                    managedActivityResultLauncher.launch(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"});
                }
                // Below API 31 nothing is launched, so the launcher's callback does not fire for
                // this id.
                return unit;
            }
            case 2: {
                managedActivityResultLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                return unit;
            }
            case 3: {
                managedActivityResultLauncher.launch(new String[]{"android.permission.CAMERA"});
                return unit;
            }
            default: {
                // Ids beyond 4 and negative ids also reach this branch.
                managedActivityResultLauncher.launch(new String[]{"android.permission.READ_PHONE_STATE"});
                return unit;
            }
        }
    }
}
