package com.dalbenex.eltatec.ui.component.common.barista

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput

import kotlinx.coroutines.CoroutineScope

/**
 * Click action of [BaristaSemanticsApplier]. A click while the barista speaks stops the line;
 * otherwise it speaks the next of the topics in turn (indexState counts the turns), or opens the
 * voice data install when that can be downloaded.
 */
class BaristaClickAction(
	val topics: List<BaristaRequest>,
	scope: CoroutineScope,
	val indexState: MutableIntState,
	selectedState: MutableState<Any?>,
	pendingState: MutableState<Any?>,
	activeState: MutableState<Any?>,
	fadeAnim: Animatable<Float, *>,
	scaleAnim: Animatable<Float, *>,
	busyState: MutableState<Any?>,
	playingState: MutableState<Any?>,
	val speechOutput: SystemSpeechOutput,
	val context: Context,
	queue: SnapshotStateList<Any>,
	countState: MutableIntState,
	pulseAnim: Animatable<Float, *>,
) : () -> Boolean {
	override fun invoke(): Boolean {
		if (BaristaSpeaker.isSpeaking) {
			BaristaSpeaker.cancel()
			return true
		}
		if (topics.isEmpty()) return false
		val request = topics[indexState.intValue % topics.size]
		indexState.intValue++
		when (speechOutput.guide) {
			SpeechData.Ready -> BaristaSpeaker.speakTopic(context, request.topic)
			SpeechData.Downloadable -> speechOutput.launchIntent(context)
			SpeechData.Unavailable -> Unit
		}
		return true
	}
}
