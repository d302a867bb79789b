/*
 * Handles a two-boolean callback that switches the local microphone (variant 0) or camera (any
 * other variant) in a chat call. Turning media on first checks the matching permission. If that
 * check fails, the callback does nothing. Otherwise it plays a toggle sound only when the view
 * model's stored value differs from the request, writes the new value into the chat view model,
 * reports the change as manual with the matching ChatCallMedia, and then passes the stored value
 * to the activity's mute callback. The second boolean is unboxed but has no effect.
 */
package com.dalbenex.eltatec.ui.component.main;

import android.content.Context;

import com.dalbenex.eltatec.ui.component.chat.ChatCallMedia;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CallMediaToggleHandler implements Function2 {

    /**
     * 0 selects the microphone path; every other value selects the camera path.
     */
    public final int variant;

    public final MainActivity activity;

    public final Context context;

    public CallMediaToggleHandler(MainActivity mainActivity, Context context, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
        this.context = context;
    }

    @Override
    public final Object invoke(Object enabledArg, Object secondArg) {
        boolean enabled = (Boolean) enabledArg;
        ((Boolean) secondArg).booleanValue();
        MainActivity activity = this.activity;
        switch (this.variant) {
            case 0:
                // Turning the microphone on requires the audio permission
                if (!enabled || activity.checkSelfPermissionAudio()) {
                    // Example: if getCallState is already true and enabled is true, no sound
                    // plays, but the update, report and mute callback still run.
                    if (activity.getChatViewModel().getCallState() != enabled) {
                        InterfaceSoundCue cue = enabled ? InterfaceSoundCue.ToggleOn : InterfaceSoundCue.ToggleOff;
                        SemanticInterfaceSounds.play(this.context, cue);
                    }
                    activity.getChatViewModel().updateFriendVideoCallState(enabled);
                    activity.reportManualCallMediaChange$app_release(ChatCallMedia.Voice, enabled);
                    // The mute callback receives the value read back after updateFriendVideoCallState, not the
                    // enabled argument itself.
                    activity.onLocalAudioMuteClicked(activity.getChatViewModel().getCallState());
                }
                return Unit.INSTANCE;
            default:
                // Turning the camera on requires the camera permission
                if (!enabled || activity.checkSelfPermissionCamera()) {
                    // The sound is chosen from the requested value, so switching the camera from
                    // off to on plays ToggleOn and switching it from on to off plays ToggleOff.
                    if (activity.getChatViewModel().getLocalViewState() != enabled) {
                        InterfaceSoundCue cue = enabled ? InterfaceSoundCue.ToggleOn : InterfaceSoundCue.ToggleOff;
                        SemanticInterfaceSounds.play(this.context, cue);
                    }
                    activity.getChatViewModel().updateLocalPreviewState(enabled);
                    activity.reportManualCallMediaChange$app_release(ChatCallMedia.Video, enabled);
                    // As on the audio path, the callback receives getLocalViewState read after
                    // updateLocalPreviewState, not the raw argument.
                    activity.onLocalVideoMuteClicked(activity.getChatViewModel().getLocalViewState());
                }
                return Unit.INSTANCE;
        }
    }
}
