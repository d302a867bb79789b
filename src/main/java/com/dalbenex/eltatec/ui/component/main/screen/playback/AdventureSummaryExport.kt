/*
 * Runs one adventure summary export: it gets a portrait, passes it with the script and companions
 * to PlaybackVideoExporter.save while mirroring progress into ui.progress, then reports the
 * outcome. ownsAccount is rechecked before each user-visible step, so messages appear only for the
 * owner still holding playback.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.graphics.Bitmap
import android.system.ErrnoException
import android.system.OsConstants
import androidx.compose.runtime.MutableState
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.utils.AppFeedback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun CoroutineScope.adventureSummaryExport(avatarUrl: String, ownsAccount: () -> Boolean, context: Context, script: PlaybackScript, exportCompanions: Map<String, Bitmap>, main: MainViewModel, ui: PlaybackUiState, avatar: MutableState<Bitmap?>) {
    // The cached avatar wins; otherwise avatarUrl is loaded at size 180 without hardware bitmaps,
    // and a blank URL or a non-success load leaves the portrait null.
    try {
        val portrait = avatar.value ?: if (avatarUrl.isBlank()) null else Coil.imageLoader(context).execute(ImageRequest.Builder(context).data(avatarUrl).allowHardware(false).size(180).build())
            .let { (it as? SuccessResult)?.drawable?.toBitmap() }
        if (!ownsAccount()) throw CancellationException("Playback owner changed")
        PlaybackVideoExporter.save(context, script, portrait, ownsAccount, exportCompanions) { ui.progress = it }
        if (ownsAccount()) main.showMessage(context.getString(R.string.adventure_summary_saved), InterfaceSoundCue.Check, 2000L)
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation, including the owner check above, is not reported by the
        // generic handler.
        throw cancelled
    } catch (denied: SecurityException) {
        if (ownsAccount()) AppFeedback.show(context.getString(R.string.adventure_summary_permission_denied))
    } catch (failure: Exception) {
        // Look through the cause chain for a full-storage error
        val storage = generateSequence(failure, Throwable::cause).any { it is ErrnoException && it.errno == OsConstants.ENOSPC }
        // Only ENOSPC selects the storage-full text; every other failure gets the generic message.
        if (ownsAccount()) AppFeedback.show(context.getString(if (storage) R.string.adventure_summary_storage_full else R.string.adventure_summary_failed))
    } finally {
        // Only clear the export state if this coroutine is still the current export
        if (ui.export === coroutineContext[Job]) { ui.progress = null; ui.export = null }
    }
}
