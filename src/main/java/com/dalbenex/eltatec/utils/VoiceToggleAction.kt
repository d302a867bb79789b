/*
 * Click handler for voice playback. A null toggleState plays the toggle-on cue, starts the clicked
 * track at the sentence's start time and queues the tracks after it from time 0. A non-null
 * toggleState plays the toggle-off cue and stops playback.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

class VoiceToggleAction(
    private val context: Context,
    private val toggleState: Float?,
    private val tracks: List<DynamicLayoutNode.Voice>,
    private val sentence: VoiceSentence,
    private val voice: DynamicLayoutNode.Voice,
    private val audioKey: String,
) : () -> Unit {
    override fun invoke() {
        SemanticInterfaceSounds.play(
            context,
            if (toggleState != null) InterfaceSoundCue.ToggleOff else InterfaceSoundCue.ToggleOn,
        )
        if (toggleState == null) {
            // 按所点音频的 key 在当前列表中定位，之后按列表顺序接续播放。
            val trackList = if (tracks.isEmpty()) listOf(voice) else tracks
            val current = trackList.map { VoicePlayback.Track(playbackKey(it.audioUrl), it.audioUrl) }
            val clickedIdx = current.indexOfFirst { it.key == audioKey }
            // Nothing plays if audioKey matches no track's playbackKey.
            if (clickedIdx < 0) return
            // 从这一句的起点开始播放当前音源。
            val s = sentence.start
            val hit = if (clickedIdx in current.indices) current[clickedIdx] else null
            if (hit != null) {
                VoicePlayback.play(context, hit.copy(start = s))
                // The queue is replaced, not appended: clicking index 1 of 5 tracks queues tracks
                // 2, 3 and 4.
                VoicePlayback.queue = current.drop(clickedIdx + 1).map { it.copy(start = 0.0) }
            }
        } else {
            VoicePlayback.stopIfActive()
        }
    }
}
