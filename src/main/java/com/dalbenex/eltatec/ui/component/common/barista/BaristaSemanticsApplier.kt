/*
 * Sets accessibility semantics for the barista, exposing it as a button with fixed description,
 * state text and custom actions. A click from an accessibility service runs a BaristaClickAction,
 * which receives all of the shared states, animations, speech output and queue that the applier
 * holds.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.customActions

import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput

import kotlinx.coroutines.CoroutineScope

class BaristaSemanticsApplier(
	val contentDescription: String,
	val stateDescription: String,
	val customActions: List<CustomAccessibilityAction>,
	val topics: List<BaristaRequest>,
	val scope: CoroutineScope,
	val indexState: MutableIntState,
	val selectedState: MutableState<Any?>,
	val pendingState: MutableState<Any?>,
	val activeState: MutableState<Any?>,
	val fadeAnim: Animatable<Float, *>,
	val scaleAnim: Animatable<Float, *>,
	val busyState: MutableState<Any?>,
	val playingState: MutableState<Any?>,
	val speechOutput: SystemSpeechOutput,
	val context: Context,
	val queue: SnapshotStateList<Any>,
	val countState: MutableIntState,
	val pulseAnim: Animatable<Float, *>,
) : (SemanticsPropertyReceiver) -> Unit {
	override fun invoke(receiver: SemanticsPropertyReceiver) {
		receiver.contentDescription = contentDescription
		receiver.stateDescription = stateDescription
		receiver.role = Role.Button
		// A new click action is built each time this semantics block runs, from the current field
		// values. No click label is given.
		receiver.onClick(
			action = BaristaClickAction(topics, scope, indexState, selectedState, pendingState, activeState, fadeAnim, scaleAnim, busyState, playingState, speechOutput, context, queue, countState, pulseAnim),
		)
		// The custom actions list is assigned unchanged.
		receiver.customActions = customActions
	}
}
