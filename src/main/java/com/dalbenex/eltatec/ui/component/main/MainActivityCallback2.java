/*
 * Bundles several MainActivity actions behind one Function0, choosing the action by the kind fixed
 * at construction. Some kinds return a value read from the activity or its view models, and others
 * run a step and return Unit, so a caller must know which kind it holds before using the result.
 */
package com.dalbenex.eltatec.ui.component.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
                // Kind 0 reads the camera preview generation; kinds 3 and 4 build the lazy chat
                // parts; 1, 2 and 5 end a permission's description; 6 runs the move to the background.
                return this.activity.getChatViewModel().getCameraPreviewGeneration();
            case 1:
                this.activity.checkSelfPermissionCameraDone();
                return Unit.INSTANCE;
            case 2:
                this.activity.checkSelfPermissionReadPhoneStateDone();
                return Unit.INSTANCE;
            case 3:
                return this.activity.getChatCoordinator();
            case 4:
                return this.activity.getRtcRuntime();
            case 5:
                this.activity.checkSelfPermissionAudioDone();
                return Unit.INSTANCE;
            case 6:
                this.activity.onAppBackgrounded();
                return Unit.INSTANCE;
            case 7:
                // Returns a boxed Boolean that is true only when the main view model's front layer
                // content sign is exactly 1; any other value gives false.
                return Boolean.valueOf(this.activity.getMainViewModel().getFrontLayerContentSign() == 1);
            case 8:
                return this.activity.getMainViewModel().getQuotingUnifiedContent();
            default:
                // Any kind above 8 or below 0 lands here and returns Unit, whatever the checks
                // return.
                MainActivity activity = this.activity;
                // Each permission is only checked once the previous one is granted.
                if (activity.checkSelfPermissionCamera() && activity.checkSelfPermissionAudio()) {
                    activity.checkSelfPermissionReadPhoneState();
                }
                return Unit.INSTANCE;
        }
    }
}
