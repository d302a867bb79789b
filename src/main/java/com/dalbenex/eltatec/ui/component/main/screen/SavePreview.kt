/*
 * Runs exportDynamicLayout on a layout and reports the outcome only if the user is still where the
 * export began. Before starting, it snapshots the session generations, the activity panel page and
 * the layout into a PreviewExportAction. Both the export and the success or failure messages check
 * that action. The exporting flag blocks re-entry and is cleared on every exit path.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.exportDynamicLayout
import java.util.concurrent.CancellationException

internal suspend fun savePreview(
    dynamicLayout: DynamicLayout,
    main: MainViewModel,
    context: Context,
    exportComposition: CompositionContext,
    exporting: MutableState<Boolean>,
    latestLayout: State<DynamicLayout>,
) {
    // Returns early if an export is already running, so no parallel export starts.
    if (exporting.value) return

    val exportedLayout = dynamicLayout
    // These values are read once, before the export suspends, so they can later be compared
    // against the live ones.
    val sessionGeneration = main.unifiedContentService.sessionGeneration
    val composerSessionGeneration = main.composerSessionGeneration
    val activityPanelPage = main.activityPanelPage
    // Tells whether the export still belongs to the current session and layout
    val isExportCurrent = PreviewExportAction(
        main = main,
        activityPanelPage = activityPanelPage,
        sessionGeneration = sessionGeneration,
        composerSessionGeneration = composerSessionGeneration,
        exportedLayout = exportedLayout,
        latestLayout = latestLayout,
    )
    exporting.value = true

    try {
        // The cast throws if context is not an Activity. The general catch below handles that like
        // any other failure.
        val activity = context as Activity
        val activityRoot = activity.findViewById<View>(android.R.id.content)
        exportDynamicLayout(
            activity = activity,
            layout = exportedLayout,
            captureWidthPx = activityRoot.width,
            parentComposition = exportComposition,
            isExportCurrent = isExportCurrent,
        )
        // If the user has left the session, the page or the layout, the success message is
        // dropped.
        if (isExportCurrent()) {
            main.showFeedbackMessage(
                message = context.getString(R.string.dynamic_preview_saved),
                soundCue = InterfaceSoundCue.Check,
                durationMillis = 2000L,
            )
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown, so it is not reported as a failed export and the coroutine
        // still cancels.
        throw cause
    } catch (e: Exception) {
        if (isExportCurrent()) {
            AppFeedback.showMessage(context.getString(R.string.preview_export_failed))
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the menu entry is re-enabled.
        exporting.value = false
    }
}

/**
 * Whether a preview export still belongs to where it began: the same content session, composer
 * session and activity panel page, with the exported layout still the one shown.
 */
internal class PreviewExportAction(
    private val main: MainViewModel,
    private val activityPanelPage: ActivityPanelPage,
    private val sessionGeneration: Long,
    private val composerSessionGeneration: Long,
    private val exportedLayout: DynamicLayout,
    private val latestLayout: State<DynamicLayout>,
) : () -> Boolean {
    /**
     * True only if all four values still match their snapshots. A layout that compares unequal
     * counts as moved on, even when the session and page are unchanged.
     */
    override fun invoke(): Boolean =
        main.unifiedContentService.sessionGeneration == sessionGeneration &&
            main.composerSessionGeneration == composerSessionGeneration &&
            main.activityPanelPage == activityPanelPage &&
            latestLayout.value == exportedLayout
}
