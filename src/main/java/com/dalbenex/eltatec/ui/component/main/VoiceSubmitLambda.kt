/*
 * Uploads a recorded voice file and builds a PostVoice from the returned name, the duration and
 * the timed sentences. It then publishes that voice through the composer session.
 */
package com.dalbenex.eltatec.ui.component.main

import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.data.model.websocket.PostVoice
import com.dalbenex.eltatec.data.model.websocket.PostVoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import java.io.File

/**
 * 语音发送：上传音频并连同分句发布；上传成功时返回 `true`，
 * 编辑器正在更新或上传失败时返回 `false`。
 */
internal class VoiceSubmitLambda(
    
    private val activity: MainActivity

) : suspend (File, Double, List<VoiceSentence>) -> Boolean {
    
    override suspend operator fun invoke(audioFile: File, duration: Double, sentences: List<VoiceSentence>): Boolean {
        // This check runs before uploading, so an ongoing square update skips the upload entirely.
        if (activity.mainViewModel.composerSession.isSquareComposerUpdating()) return false
        val mv = activity.mainViewModel
        val fileName = mv.uploadVoiceFile(audioFile, deleteAudioFile = false) ?: return false
        val voice = PostVoice(
            audioUrl = fileName,
            duration = duration,
            sentences = sentences.map { PostVoiceSentence(it.start, it.end, it.text) }
        )
        val session = mv.composerSession
        // The upload suspends, so the session is checked again here. If this start fails, nothing
        // is published, yet true is still returned.
        if (session.tryStartSquareUpdate()) {
            session.finishPublish(session.studioService.editVoice(voice, getMeasuredSize()))
        }
        return true
    }
    
}
