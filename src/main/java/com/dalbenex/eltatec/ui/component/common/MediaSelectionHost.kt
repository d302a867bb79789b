/*
 * Ties pending media selections to a composable's lifetime. The effect restarts when selections or
 * activity change, and on dispose each id from the newest pendingIds lambda goes through
 * takeTicket and then release, unless the activity is changing configurations.
 */
package com.dalbenex.eltatec.ui.component.common

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.dalbenex.eltatec.ui.component.main.MediaSelections

@Composable
internal fun MediaSelectionHost(selections: MediaSelections, pendingIds: () -> List<String>) {
    // Null when the context is not an Activity, and dispose then treats it as not recreating, so
    // the ids are released.
    val activity = LocalContext.current as? Activity
    // Lets dispose call the newest lambda without restarting the effect whenever a new one is
    // passed.
    val currentPendingIds = rememberUpdatedState(pendingIds)
    DisposableEffect(selections, activity) {
        MediaSelectionHostDispose(activity, selections, currentPendingIds)
    }
}

/** The host's dispose step, reading the latest pending ids from [pendingIds]. */
internal class MediaSelectionHostDispose(
    private val activity: Activity?,
    private val selections: MediaSelections,
    private val pendingIds: State<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Pending selections survive a configuration change; otherwise they are removed.
        val isRecreating = activity?.isChangingConfigurations == true
        if (!isRecreating) {
            @Suppress("UNCHECKED_CAST")
            (pendingIds.value as () -> List<String>)().forEach { selections.release(selections.takeTicket(it)) }
        }
    }
}
