/*
 * Packs the inputs of a playback export into a no-argument callback that either performs the save
 * or installs a save callback on the playback UI state. The installing form sets the UI state's
 * playable flag from the script and registers, as onExport, a new saving instance that carries the
 * same eleven values. That is the callback PlaybackControlAction later fires. The saving form
 * starts the export at once or, on older Android versions without the storage permission, parks
 * the UI state and script in pendingSave and requests the permission.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback;

import android.content.Context;
import android.os.Build;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableState;
import androidx.core.content.ContextCompat;

import com.dalbenex.eltatec.ui.component.chat.ChatDeferredAction;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

public final class PlaybackSaveAction implements Function0 {
    // 0 runs the save, 1 installs the save action on the UI state.
    public final int kind;
    public final Context context;
    public final PlaybackScript script;
    public final PlaybackUiState uiState;
    public final ManagedActivityResultLauncher permissionLauncher;
    public final MutableState pendingSave;
    public final ChatDeferredAction chatAction;
    public final CoroutineScope scope;
    public final MutableState exportState;
    public final String name;
    public final MainViewModel mainViewModel;
    public final MutableState resultState;

    /**
     * Builds the saving form (kind 0). This constructor takes the context first, and that argument
     * order is what sets it apart from the installing constructor below.
     */
    public PlaybackSaveAction(Context context, PlaybackScript playbackScript, PlaybackUiState playbackUiState, ManagedActivityResultLauncher managedActivityResultLauncher, MutableState mutableState, ChatDeferredAction chatDeferredAction, CoroutineScope coroutineScope, MutableState mutableState2, String str, MainViewModel mainViewModel, MutableState mutableState3) {
        this.kind = 0;
        this.context = context;
        this.script = playbackScript;
        this.uiState = playbackUiState;
        this.permissionLauncher = managedActivityResultLauncher;
        this.pendingSave = mutableState;
        this.chatAction = chatDeferredAction;
        this.scope = coroutineScope;
        this.exportState = mutableState2;
        this.name = str;
        this.mainViewModel = mainViewModel;
        this.resultState = mutableState3;
    }

    /**
     * Builds the installing form (kind 1), taking the UI state first; it stores the same fields as
     * the other constructor, and only kind differs.
     */
    public PlaybackSaveAction(PlaybackUiState playbackUiState, PlaybackScript playbackScript, Context context, ManagedActivityResultLauncher managedActivityResultLauncher, MutableState mutableState, ChatDeferredAction chatDeferredAction, CoroutineScope coroutineScope, MutableState mutableState2, String str, MainViewModel mainViewModel, MutableState mutableState3) {
        this.kind = 1;
        this.uiState = playbackUiState;
        this.script = playbackScript;
        this.context = context;
        this.permissionLauncher = managedActivityResultLauncher;
        this.pendingSave = mutableState;
        this.chatAction = chatDeferredAction;
        this.scope = coroutineScope;
        this.exportState = mutableState2;
        this.name = str;
        this.mainViewModel = mainViewModel;
        this.resultState = mutableState3;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Up to Android 9 writing the export needs the storage permission first.
                if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    PlaybackScript playbackScript = this.script;
                    // If the permission is missing and there is no script, nothing is stored or
                    // requested and the call ends quietly.
                    if (playbackScript != null) {
                        // The pair is stored before the request is launched, so it is already set
                        // by the time the launcher's result comes back.
                        this.pendingSave.setValue(new Pair<>(this.uiState, playbackScript));
                        this.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                } else {
                    // When the permission is granted, or on API 29 and later where no check is
                    // made, every captured value goes straight to startExport, with chatAction
                    // passed as a Function0.
                    AdventureSummaryScreenKt.startExport(this.uiState, this.script, (Function0) this.chatAction, this.scope, this.exportState, this.name, this.context, this.mainViewModel, this.resultState);
                }
                return Unit.INSTANCE;
            default:
                PlaybackScript playbackScript2 = this.script;
                // playable is true only for a non-null script whose getPlayable returns true, so a
                // null script gives false. uiState is used here without a null check, so this kind
                // needs a non-null UI state.
                this.uiState.setPlayable((playbackScript2 == null || !playbackScript2.getPlayable()) ? false : true);
                this.uiState.setOnExport(new PlaybackSaveAction(this.context, this.script, this.uiState, this.permissionLauncher, this.pendingSave, this.chatAction, this.scope, this.exportState, this.name, this.mainViewModel, this.resultState));
                return Unit.INSTANCE;
        }
    }
}
