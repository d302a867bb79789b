/*
 * Handles picking a voice language by its code. A new choice plays a select sound, is saved,
 * becomes the selected option, and then applyVoiceLanguage runs in a coroutine with the shared
 * voice state. The class is itself a (String) -> Unit, so an instance can be passed wherever a
 * callback taking the code is expected.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.chat.ChatVoiceLanguage
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoiceLanguageSelectHandler2(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedOption: MutableState<String?>,
    private val history: SnapshotStateList<VoiceParagraph>,
    private val languages: MutableList<File>,
    private val showDialog: MutableState<Boolean>,
    private val cache: SnapshotStateMap<Int, String>,
    private val isRecording: MutableState<VoiceTake?>,
    private val transcript: MutableState<TakePhase>,
    private val status: MutableState<Double>,
    private val errorMessage: MutableState<File?>,
    private val progress: MutableFloatState,
    private val isListening: MutableState<List<VoiceSentence>>,
    private val hasPermission: Boolean,
    private val activity: MainActivity?,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val audioFile: File,
    private val isSpeaking: MutableState<String>
) : (String) -> Unit {
    override fun invoke(code: String) {
        // Choosing the code that is already selected does nothing: there is no sound, no save and
        // no reapply.
        if (code != selectedOption.value) {
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
            ChatVoiceLanguage.saveVoiceLanguage(context, code)
            // The option is set before the coroutine is launched, so a repeated tap with the same
            // code is ignored even while applyVoiceLanguage is still running, and the coroutine
            // receives the new value.
            selectedOption.value = code
            scope.launch { applyVoiceLanguage(history, languages, showDialog, cache, isRecording, transcript, status, errorMessage, progress, isListening,
                hasPermission, context, activity, permissionLauncher, audioFile, selectedOption, isSpeaking) }
        }
    }
}
