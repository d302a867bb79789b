/*
 * Parses voice-message JSON into ChatVoice and renders it as a transcript with an optional
 * playback bar. A voice is playable only with a non-blank audio URL and a positive duration, and
 * only then does the bar appear. Playback state is shared through VoicePlayback, and a message
 * counts as playing when the current entry's key equals "chat:" plus its message code. While
 * playing, a per-frame loop copies the position into local progress state that drives
 * VoiceGuideline; otherwise progress is null.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import android.icu.text.BreakIterator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.voice.VoiceGuideline
import com.dalbenex.eltatec.ui.component.common.voice.VoiceGuidelineSize
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

data class ChatVoice(
    @SerializedName("audioUrl") val audioUrl: String? = null,
    @SerializedName("duration") val duration: Double? = null,
    @SerializedName("text") val text: String? = null
) {
    /**
     * A null duration counts as 0.0, so it is never playable.
     */
    val playable: Boolean get() = !audioUrl.isNullOrBlank() && (duration ?: 0.0) > 0.0
    /**
     * A null text becomes an empty transcript, which counts as short.
     */
    val transcript: String get() = text.orEmpty()

    companion object {
        // Malformed JSON or any Gson failure yields null instead of throwing.
        fun fromJson(content: String): ChatVoice? =
            runCatching { Gson().fromJson(content, ChatVoice::class.java) }.getOrNull()
    }
}

/**
 * A voice message's transcript. When the voice is playable, a tappable bar beside it
 * plays or pauses it and shows the playback progress.
 */
@Composable
fun ChatVoiceMessage(
    messageCode: String,
    voice: ChatVoice,
    onPlay: () -> Unit,
) {
    val context = LocalContext.current
    // The same key ties this message to the shared playback entry and to its progress state.
    val key = "chat:$messageCode"
    // Transcripts longer than 64 characters (grapheme clusters) use the smaller style.
    val longTranscript = remember(voice.transcript) {
        val it = BreakIterator.getCharacterInstance()
        it.setText(voice.transcript)
        it.first()
        var count = 0
        // Stops after at most 65 boundaries: 64 clusters end with count 64 (short), while 65 or
        // more reach 65 (long).
        while (count <= 64 && it.next() != BreakIterator.DONE) count++
        count > 64
    }
    val textStyle = if (longTranscript) {
        MaterialTheme.typography.bodyLarge.copy(
            fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FcFontWeight.default
        )
    } else {
        MaterialTheme.typography.titleLarge.copy(fontWeight = FcFontWeight.medium)
    }
    val recordingSize = VoiceGuidelineSize.large
    // Keyed by the message, so a different message code starts with fresh, empty progress.
    val progress = remember(key) { mutableStateOf<Float?>(null) }
    val current = VoicePlayback.current
    val isPlaying = current?.key == key
    // Each frame while this message is playing, read its playback position into the progress state.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            // Runs until the effect is cancelled, which happens when isPlaying changes or the
            // message leaves composition.
            while (true) {
                withFrameMillis {
                    progress.value = VoicePlayback.getProgress(key, voice.duration)
                }
            }
        } else {
            // When playback moves to another message or stops, the bar drops back to no progress.
            progress.value = null
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(vertical = FcSpacing.gridSeam),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Non-playable voices show only the transcript, with no bar and no spacer.
        if (voice.playable) {
            // The spoken label flips between pause and play with the current playback state.
            val desc = stringResource(
                if (isPlaying) R.string.detail_conversation_voice_pause_content_description
                else R.string.detail_conversation_voice_play_content_description
            )
            // fillMaxHeight can work here because the row's height is IntrinsicSize.Min, so the
            // bar stretches to the transcript's height.
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = { ChatTask(context, isPlaying, onPlay, key, voice)() },
                    )
                    .semantics { contentDescription = desc },
                contentAlignment = Alignment.TopStart,
            ) {
                // Gets null progress whenever this message is not the one playing.
                VoiceGuideline(
                    ChatAppearance.secondary,
                    progress.value,
                    Modifier
                        .padding(start = 5.dp)
                        .width(recordingSize)
                        .fillMaxHeight(),
                    recordingSize,
                )
            }
            Spacer(Modifier.width(2.dp))
        }
        // weight(1f) gives the transcript all width left after the bar and spacer, and the
        // container lets users select its text.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(
                text = voice.transcript,
                style = textStyle,
                color = Color.White,
            )
        }
    }
}
