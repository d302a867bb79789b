/*
 * Handles a chosen voice language tag. The tag is saved through ChatVoiceLanguage and written into
 * languageState, and then startTakeIfPermitted receives all the take state held here. The handler
 * keeps no state of its own. Every constructor value is passed on unchanged, so the permission
 * launcher, live transcript state and directory belong to the caller.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.chat.ChatVoiceLanguage
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.main.MainActivity
import java.io.File

/**
 * Persists the chosen voice language, stores it in [languageState] and immediately starts a
 * take in that language.
 */
class VoiceLanguageSelectHandler(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val level: MutableFloatState,
    private val languageState: MutableState<String?>,
    private val take: MutableState<VoiceTake?>,
    private val languageMenu: MutableState<Boolean>,
    private val phase: MutableState<TakePhase>,
    private val live: MutableState<List<VoiceSentence>>,
    private val unsettled: MutableState<String>,
    private val liveEdits: SnapshotStateMap<Int, String>,
    private val activity: MainActivity?,
    private val directory: File,
    private val voiceEnabled: Boolean
) : (String) -> Unit {
    override fun invoke(
        languageTag: String
    ) {
        ChatVoiceLanguage.saveVoiceLanguage(context, languageTag)
        // The state is set before the take starts. The state object itself, not the tag, is passed
        // as language, so the start call reads the newly chosen value.
        languageState.value = languageTag
        startTakeIfPermitted(
            context = context,
            permissionLauncher = permissionLauncher,
            level = level,
            language = languageState,
            take = take,
            languageMenu = languageMenu,
            phase = phase,
            live = live,
            unsettled = unsettled,
            liveEdits = liveEdits,
            activity = activity,
            directory = directory,
            voiceEnabled = voiceEnabled
        )
    }
}
