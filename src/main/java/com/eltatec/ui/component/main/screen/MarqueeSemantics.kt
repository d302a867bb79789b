/*
 * Builds the accessibility semantics for a scrolling marquee as a function that Compose semantics
 * blocks can call. It sets the description, state text, disabled flag and a progress range, and
 * adds a setProgress action that moves the shared offsetState. The offset and lifecycle states are
 * read when the action runs, not when the object is built.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.Lifecycle
import kotlin.math.roundToInt

class MarqueeSemantics(
    private val contentDescription: String,
    private val stateDescription: String,
    private val enabled: Boolean,
    private val progress: Float,
    private val maxRange: Int,
    private val context: Context,
    private val offsetState: MutableState<Int>,
    private val lifecycleState: State<Lifecycle.State>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = contentDescription
        receiver.stateDescription = stateDescription
        if (!enabled) {
            receiver.disabled()
        }
        // Setting steps to maxRange - 1 gives whole-number positions: for maxRange 10 there are 9
        // inner steps, so the values are 0, 1, … 10.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo(
            current = progress,
            range = 0f..maxRange.toFloat(),
            steps = maxRange - 1,
        )
        receiver.setProgress { targetValue ->
            if (!enabled) {
                // A disabled element refuses the action and leaves the offset as it is.
                false
            } else {
                val applied = offsetState.value
                val max = maxRange
                // This is true whenever the accessibility manager reports that it is enabled. A
                // missing service counts as false.
                val isTalkBackActive =
                    (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
                        ?.isEnabled == true
                val isMarqueeRunning = lifecycleState.value == Lifecycle.State.RESUMED &&
                        !isTalkBackActive
                // While resumed with accessibility off, the action is refused and reports false.
                if (isMarqueeRunning) return@setProgress false
                // Rounded and clamped. Example: 4.6 becomes 5 and -3 becomes 0. It is stored, and
                // true returned, only if this differs from the current offset.
                val newApplied = targetValue.roundToInt().coerceIn(0, max)
                if (newApplied != applied) offsetState.value = newApplied
                newApplied != applied
            }
        }
    }
}
