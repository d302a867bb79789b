/*
 * Single click handler for the voice transcription control, choosing among three actions from
 * captured values. playingAudio is checked before recording, so stopping playback wins when both
 * apply. When recording, it launches playAndEndStretch in scope, passing the transcript lines,
 * entries, target file and the Compose states that call updates. Otherwise it either calls
 * startTakeIfPermitted at once or, when languageCode is set, calls downloadLanguage with a
 * VoiceLanguageSelectHandler that holds the same values.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import android.content.Context;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

import com.dalbenex.eltatec.ui.component.common.voice.VoiceLanguageMenuKt;
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback;
import com.dalbenex.eltatec.ui.component.main.MainActivity;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

public final class VoiceTranscriptionToggleAction implements Function0 {
    public final Context ctx;
    public final MutableFloatState dlProgress;
    public final MutableState errorMessage;
    public final MutableState isListening;
    public final MutableState isPlaying;
    public final MutableState isProcessing;
    public final MutableState language;
    public final MutableState showLanguageMenu;
    public final File taskTarget;
    public final MutableState transcript;
    public final SnapshotStateList transcriptLines;
    public final ManagedActivityResultLauncher voiceTextRecordPermissionLauncher;
    public final MainActivity voiceTextVoiceKit;
    public final MutableState voskPartial;
    /**
     * When non-null, invoke only calls stopIfActive and ignores every other input.
     */
    public final String playingAudio;
    /**
     * Checked only when playingAudio is null; true routes the click to playAndEndStretch.
     */
    public final boolean recording;
    public final CoroutineScope scope;
    /**
     * Checked only when neither earlier case applies; null calls startTakeIfPermitted directly,
     * and any other value goes to downloadLanguage instead.
     */
    public final String languageCode;
    public final List entries;
    public final SnapshotStateMap stateMap;
    public final boolean voiceKitEnabled;

    /**
     * The states and snapshot collections are held by reference. Updates made through them by the
     * launched coroutine or the take reach every other holder of the same objects.
     */
    public VoiceTranscriptionToggleAction(String playingAudio, boolean recording, CoroutineScope scope, String languageCode, Context context, SnapshotStateList transcriptLines, List entries, File taskTarget, SnapshotStateMap stateMap, MutableState isPlaying, MutableState errorMessage, MutableFloatState dlProgress, MutableState transcript, MutableState voskPartial, MutableState isListening, MutableState isProcessing, MutableState showLanguageMenu, boolean voiceKitEnabled, MainActivity voiceTextVoiceKit, ManagedActivityResultLauncher voiceTextRecordPermissionLauncher, MutableState language) {
        this.playingAudio = playingAudio;
        this.recording = recording;
        this.scope = scope;
        this.languageCode = languageCode;
        this.ctx = context;
        this.transcriptLines = transcriptLines;
        this.entries = entries;
        this.taskTarget = taskTarget;
        this.stateMap = stateMap;
        this.isPlaying = isPlaying;
        this.errorMessage = errorMessage;
        this.dlProgress = dlProgress;
        this.transcript = transcript;
        this.voskPartial = voskPartial;
        this.isListening = isListening;
        this.isProcessing = isProcessing;
        this.showLanguageMenu = showLanguageMenu;
        this.voiceKitEnabled = voiceKitEnabled;
        this.voiceTextVoiceKit = voiceTextVoiceKit;
        this.voiceTextRecordPermissionLauncher = voiceTextRecordPermissionLauncher;
        this.language = language;
    }

    @Override
    public final Object invoke() {
        float guidelineGutter = VoiceTranscriptionSheetKt.getGuidelineGutter();
        if (this.playingAudio != null) {
            VoicePlayback.INSTANCE.stopIfActive();
        } else if (this.recording) {
            // Launching with EmptyCoroutineContext keeps the scope's own context, and
            // CoroutineStart.DEFAULT schedules the coroutine right away. invoke returns without
            // waiting, and the suspending call receives the coroutine's continuation.
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> PlayAndEndStretchKt.playAndEndStretch(this.ctx, this.transcriptLines, this.entries, this.taskTarget, this.stateMap, this.isPlaying, this.errorMessage, this.dlProgress, this.transcript, this.voskPartial, this.isListening, this.isProcessing, continuation));
        } else {
            final String selectedLanguage = this.languageCode;
            if (selectedLanguage == null) {
                // Only the direct path plays the ToggleOn cue; the download path plays no cue in
                // this method.
                SemanticInterfaceSounds.play(this.ctx, InterfaceSoundCue.ToggleOn);
                VoiceTranscriptionSheetKt.startTakeIfPermitted(this.ctx, this.voiceTextRecordPermissionLauncher, this.dlProgress, this.showLanguageMenu, this.isPlaying, this.language, this.errorMessage, this.isListening, this.isProcessing, this.stateMap, this.voiceTextVoiceKit, this.taskTarget, this.voiceKitEnabled);
            } else {
                // The handler is built with exactly the arguments that startTakeIfPermitted takes,
                // in the same order.
                VoiceLanguageMenuKt.downloadLanguage(this.ctx, selectedLanguage, new VoiceLanguageSelectHandler(this.ctx, this.voiceTextRecordPermissionLauncher, this.dlProgress, this.showLanguageMenu, this.isPlaying, this.language, this.errorMessage, this.isListening, this.isProcessing, this.stateMap, this.voiceTextVoiceKit, this.taskTarget, this.voiceKitEnabled));
            }
        }
        return Unit.INSTANCE;
    }
}
