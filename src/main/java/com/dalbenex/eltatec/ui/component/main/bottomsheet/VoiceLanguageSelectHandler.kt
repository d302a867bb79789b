package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.chat.ChatVoiceLanguage
import com.dalbenex.eltatec.ui.component.main.MainActivity
import java.io.File

/**
 * Persists the chosen voice language, stores it in [languageState] and immediately starts a
 * take in that language.
 */
class VoiceLanguageSelectHandler(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean?>,
    private val progress: MutableFloatState,
    private val languageState: MutableState<String>,
    private val partialTextState: MutableState<String>,
    private val finalTextState: MutableState<String>,
    private val isRecordingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val statusState: MutableState<String?>,
    private val transcriptMap: SnapshotStateMap<String, String>,
    private val activity: MainActivity,
    private val audioFile: File,
    private val voiceEnabled: Boolean
) : (String) -> Unit {
    override fun invoke(
        languageTag: String
    ) {
        // The tag is persisted before anything else. The choice is kept even if
        // startTakeIfPermitted does not start a take.
        ChatVoiceLanguage.saveVoiceLanguage(context, languageTag)
        // The state is updated before startTakeIfPermitted receives languageState. The new tag is
        // already in place for the take.
        languageState.value = languageTag
        startTakeIfPermitted(
            context = context,
            permissionLauncher = permissionLauncher,
            progress = progress,
            languageState = languageState,
            partialTextState = partialTextState,
            finalTextState = finalTextState,
            isRecordingState = isRecordingState,
            errorState = errorState,
            statusState = statusState,
            transcriptMap = transcriptMap,
            activity = activity,
            audioFile = audioFile,
            voiceEnabled = voiceEnabled
        )
    }
}
