/*
 * Runs a speak request against the system speech output, whose guide state picks the path. Ready
 * speaks the topic, Downloadable launches the speech output's intent, and Unavailable does
 * nothing. The meaning of the untyped constructor arguments depends on mode, and a wrong type
 * throws on cast.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput

class BaristaSpeakAction(
	val request: Any,
	val speechOutput: SystemSpeechOutput,
	val context: Context,
	val bubbleVisible: Any?,
	val voiceRequested: Any,
	val mode: Int,
) : () -> Any {
	@Suppress("UNCHECKED_CAST")
	override fun invoke(): Any {
		when (mode) {
			0 -> {
				val speakRequest = request as BaristaRequest
				// Only the MutableState type is checked at runtime; the Boolean type argument is
				// not.
				val bubbleState = bubbleVisible as MutableState<Boolean>
				val voiceState = voiceRequested as MutableState<Boolean>
				when (speechOutput.guide) {
					SpeechData.Ready -> BaristaSpeaker.speakTopic(
						context,
						speakRequest.topic,
					)
					SpeechData.Downloadable -> speechOutput.launchIntent(context)
					SpeechData.Unavailable -> Unit
				}
				// The bubble and voice flags are cleared whatever the speech state was.
				bubbleState.value = false
				voiceState.value = false
				// Mode 0 returns true, for callers that expect a Boolean result. Mode 1 does the
				// same work but returns Unit.
				return true
			}
			1 -> {
				val speakRequest = request as BaristaRequest
				val bubbleState = bubbleVisible as MutableState<Boolean>
				val voiceState = voiceRequested as MutableState<Boolean>
				when (speechOutput.guide) {
					SpeechData.Ready -> BaristaSpeaker.speakTopic(
						context,
						speakRequest.topic,
					)
					SpeechData.Downloadable -> speechOutput.launchIntent(context)
					SpeechData.Unavailable -> Unit
				}
				bubbleState.value = false
				voiceState.value = false
				return Unit
			}
			else -> {
				// In this mode, request holds a tap callback, bubbleVisible holds an optional
				// speak callback, and voiceRequested holds the topic.
				val onTap = request as Function0<*>
				val onSpeak = bubbleVisible as Function0<*>?
				val topic = voiceRequested as BaristaTopic
				// The tap callback runs first, even when speech is unavailable. The speak callback
				// runs only when speech is Ready, just before the topic is spoken.
				onTap.invoke()
				when (speechOutput.guide) {
					SpeechData.Ready -> {
						onSpeak?.invoke()
						BaristaSpeaker.speakTopic(context, topic)
					}
					SpeechData.Downloadable -> speechOutput.launchIntent(context)
					SpeechData.Unavailable -> Unit
				}
				return Unit
			}
		}
	}
}
