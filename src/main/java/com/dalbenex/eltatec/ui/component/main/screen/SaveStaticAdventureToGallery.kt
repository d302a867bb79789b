/*
 * Renders a game detail's summary receipt card off-screen at the width of the activity's content
 * view, saves the bitmap to the gallery and reports the outcome. A session validity check is built
 * before the export starts, and the save and each message go ahead only while it returns true. The
 * isExporting flag makes repeat calls return early and is cleared on every exit path.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.bottomsheet.SessionValidityCheck
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.ExportScreenshotLayout
import com.dalbenex.eltatec.utils.ScreenshotUtils
import com.dalbenex.eltatec.utils.renderColorManagedExport
import com.eltatec.ui.component.main.screen.SummaryReceiptCard
import java.util.concurrent.CancellationException

internal suspend fun saveStaticAdventureToGallery(
    gameDetail: GameDetail?,
    mainViewModel: MainViewModel,
    context: Context,
    exportComposition: CompositionContext,
    isExporting: MutableState<Boolean>,
    latestDetail: State<GameDetail?>,
    title: String,
) {
    // Returns without doing anything while an export is already running or when there is no
    // detail.
    if (isExporting.value) return
    val detail = gameDetail ?: return

    // The generation and the current route are captured before rendering suspends, so later checks
    // compare against the state at the start of the export.
    val startGeneration = mainViewModel.unifiedContentService.sessionGeneration
    val startRoute = mainViewModel.destinationStack.last()
    val isSessionValid = SessionValidityCheck(startGeneration, mainViewModel, startRoute, detail, latestDetail, 1)

    isExporting.value = true
    try {
        // The cast throws if the context is not an Activity, and the generic catch below turns
        // that into the not-available message.
        val activity = context as Activity
        val visibleWidth = activity.findViewById<View>(android.R.id.content).width
        val screenshotBitmap = activity.renderColorManagedExport(visibleWidth, compositionContext = exportComposition) {
            ExportScreenshotLayout {
                SummaryReceiptCard(
                    detail = detail,
                    title = title,
                    isGifExport = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        try {
            ScreenshotUtils.saveBitmapToGallery(context, screenshotBitmap, stillCurrent = { isSessionValid() == true })
        } finally {
            // The bitmap is recycled even when saving throws, before the outer catch runs.
            screenshotBitmap.recycle()
        }
        if (isSessionValid() == true) mainViewModel.showFeedback(context.getString(R.string.image_saved), InterfaceSoundCue.Check, 2000L)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than reported as a failed export, and the outer finally
        // still clears the flag.
        throw cancelled
    } catch (e: Exception) {
        if (isSessionValid() == true) {

            AppFeedback.show(context.getString(R.string.screenshots_not_available))
        }
    } finally {
        isExporting.value = false
    }
}
