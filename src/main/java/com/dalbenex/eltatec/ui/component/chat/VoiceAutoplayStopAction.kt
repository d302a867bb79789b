/*
 * Removes every queued voice-autoplay entry for this room; entries for other rooms stay queued.
 */
package com.dalbenex.eltatec.ui.component.chat

private class VoiceAutoplayStopAction(
    private val viewModel: ChatViewModel,
    private val roomId: String
) : () -> Unit {
    override fun invoke() {
        viewModel.voiceAutoplay.queue.removeAll { it.roomId == roomId }
    }
}
