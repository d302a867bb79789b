/*
 * Exports a square's dynamic layout, sized to the activity content width, and then reports success
 * or failure. The shared exporting flag is set before the export and cleared afterwards, so
 * overlapping requests are refused. Messages appear only if the session generation, top
 * destination and shown layout still match their values from the start.
 */
package com.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.exportDynamicLayout
import java.util.concurrent.CancellationException

suspend fun SquareDetailSaveToGallery(
    pageSquare: Square,
    mainViewModel: MainViewModel,
    context: Context,
    exportComposition: CompositionContext,
    exporting: MutableState<Boolean>,
    latestSquare: State<Square?>,
) {
    if (exporting.value) return
    val layout = pageSquare.dynamicLayout ?: return
    // Captured before suspending, so that session() can detect a change made during the export.
    val generation = mainViewModel.unifiedContentService.sessionGeneration
    val destination = mainViewModel.destinationStack.lastOrNull()
    // True while the session, destination and shown layout are still the ones the export began with.
    val session = {
        mainViewModel.unifiedContentService.sessionGeneration == generation &&
            mainViewModel.destinationStack.lastOrNull() == destination &&
            latestSquare.value?.dynamicLayout == layout
    }
    exporting.value = true
    try {
        // If context is not an Activity, the cast throws, and the generic catch reports that as a
        // failure.
        exportDynamicLayout(
            context as Activity,
            layout,
            context.findViewById<View>(android.R.id.content).width,
            exportComposition,
            session
        )
        if (session()) {
            mainViewModel.showMessageWithSound(
                context.getString(R.string.square_dl_success),
                InterfaceSoundCue.Check,
                2000L
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing the failure
        // message.
        throw e
    } catch (e: Exception) {
        if (session()) {
            AppFeedback.showMessage(context.getString(R.string.square_dl_failed))
        }
    } finally {
        // Runs on success, failure and cancellation, so the flag never stays stuck at true.
        exporting.value = false
    }
}
