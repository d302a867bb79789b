package com.dalbenex.eltatec.ui.component.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Dispatches to one MainActivity helper or main view model read, chosen by kind.
 */
public final class MainActivityCallback2 implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback2(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kinds 0 through 6 return whatever the static MainActivity helper returns.
                return MainActivity.readCameraPreviewGeneration(this.activity);
            case 1:
                return MainActivity.clearCameraPermissionDescription(this.activity);
            case 2:
                return MainActivity.clearPhonePermissionDescription(this.activity);
            case 3:
                return MainActivity.createChatCoordinator(this.activity);
            case 4:
                return MainActivity.createRtcRuntime(this.activity);
            case 5:
                return MainActivity.clearAudioPermissionDescription(this.activity);
            case 6:
                return MainActivity.onAppBackgrounded(this.activity);
            case 7:
                // True only when the front layer content sign is exactly 1.
                return Boolean.valueOf(this.activity.getMainViewModel().getFrontLayerContentSign() == 1);
            case 8:
                return this.activity.getMainViewModel().getQuotingUnifiedContent();
            default:
                // Any kind above 8, and any negative kind, lands here.
                MainActivity activity = this.activity;
                // Each permission is only checked once the previous one is granted.
                if (activity.checkSelfPermissionCamera() && activity.checkSelfPermissionAudio()) {
                    activity.checkSelfPermissionReadPhoneState();
                }
                return Unit.INSTANCE;
        }
    }
}
