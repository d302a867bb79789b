/*
 * Stops voice playback registered under the "wiki:edit:" key when this disposable effect is
 * disposed.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult

import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback

class WikiRecordingSheetDisposeEffect: DisposableEffectResult
{
    override fun dispose() {VoicePlayback.stopForKey("wiki:edit:")}
}
