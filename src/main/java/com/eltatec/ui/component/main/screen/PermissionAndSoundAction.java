/*
 * Runs one of several UI actions, chosen by id, against a shared Boolean visibility state and a
 * Context. It can open this app's system settings page, hide the state with a cancel or close
 * sound, or show it with a whoosh sound. Ids 1 and 2 behave the same, and any id other than 0 to 3
 * takes the show path.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PermissionAndSoundAction implements Function0 {
    public final int id;
    public final Context context;
    public final MutableState visibleState;

    public PermissionAndSoundAction(Context context, MutableState mutableState, int i) {
        this.id = i;
        this.context = context;
        this.visibleState = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit2 = Unit.INSTANCE;
        int i = this.id;
        MutableState mutableState = this.visibleState;
        Context context = this.context;
        switch (i) {
            // Hides first, then opens the app details screen, using a package: URI built from this
            // context's package name.
            case 0:
                mutableState.setValue(Boolean.FALSE);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
                return unit2;
            case 1: {
                mutableState.setValue(Boolean.FALSE);
                // The cancel cue plays after the state change here, while id 3 plays its cue
                // before hiding.
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Cancel);
                return unit2;
            }
            case 2: {
                mutableState.setValue(Boolean.FALSE);
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Cancel);
                return unit2;
            }
            case 3: {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Close);
                mutableState.setValue(Boolean.FALSE);
                return unit2;
            }
            // The cast needs the state to hold a non-null Boolean. When it already holds true,
            // neither the sound nor the write happens, so repeated calls stay silent.
            default: {
                // Play the sound only when the state switches from hidden to shown
                if (!(Boolean) mutableState.getValue()) {
                    ShortSoundEffectPlayer.INSTANCE.playAsset(1f, context, "whoosh.mp3");
                    mutableState.setValue(Boolean.TRUE);
                }
                return unit2;
            }
        }
    }
}
