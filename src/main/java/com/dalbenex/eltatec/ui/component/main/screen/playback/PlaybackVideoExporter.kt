/*
 * Renders a playback script into a video and saves it. save builds a timeline and painter, opens a
 * map snapshotter on the main thread and suspends until its style loads. It then prepares an
 * output file on IO and renders every frame on its own single thread, reporting progress.
 * Ownership is checked on the main thread before the movie is saved on IO. Cleanup of the
 * snapshotter and the temporary file is attempted even on failure or cancellation.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.DisplayMetrics
import com.mapbox.maps.Snapshotter
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import java.io.File
import kotlin.jvm.internal.Ref
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

object PlaybackVideoExporter {

    /**
     * Because the exporter is an object, this one viewport is shared by every save call.
     */
    private val viewport = PlaybackViewport()

    suspend fun save(
        context: Context,
        script: PlaybackScript,
        bitmap: Bitmap?,
        ownsAccount: () -> Boolean,
        map: Map<String, Bitmap>,
        onProgress: (Double) -> Unit
    ) {
        val timeline = PlaybackTimeline(script, viewport, SolarThemeController.activePhase)
        val painter = PlaybackPainter(context, script, timeline)
        // Frames are rendered at a fixed density, independent of the device's own
        val displayContext = context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { densityDpi = DisplayMetrics.DENSITY_XXHIGH }
        )
        // A mutable holder lets the finally block reach the snapshotter even when a later step
        // fails.
        val snapshotter = Ref.ObjectRef<Snapshotter?>()
        // Stays null until the file is prepared, so an earlier failure passes null to cleanup.
        var output: File? = null
        try {
            withContext(Dispatchers.Main.immediate) { snapshotter.element = openSnapshotter(context = displayContext) }
            val mapSnapshotter = checkNotNull(snapshotter.element)
            val mapStyle = withContext(Dispatchers.Main.immediate) { loadStyle(snapshotter = mapSnapshotter, script = script, timeline = timeline) }
            val trail = PlaybackTrail()
            withContext(Dispatchers.IO) { output = prepareFile(context = context) }
            val file = checkNotNull(output)
            // A fresh single-thread executor keeps frame rendering sequential and off the main
            // thread; use closes it once export ends.
            val exportDispatcher = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }.asCoroutineDispatcher()
            exportDispatcher.use { dispatcher ->
                withContext(dispatcher) { exportFrames(output = file, timeline = timeline, ownsAccount = ownsAccount, trail = trail, style = mapStyle, snapshotter = mapSnapshotter, painter = painter, avatar = bitmap, companionImages = map, progress = onProgress) }
            }
            // Runs on the main thread after the long frame export and before anything is saved.
            withContext(Dispatchers.Main.immediate) { ensureOwner(ownsAccount) }
            withContext(Dispatchers.IO) { saveMovie(context = displayContext, file = file, ownsAccount = ownsAccount) }
        } finally {
            try {
                // NonCancellable lets cleanup suspend and switch threads after cancellation; the
                // nested finally still deletes the file if destroying the snapshotter throws.
                withContext(NonCancellable + Dispatchers.Main.immediate) { destroySnapshotter(snapshotter) }
            } finally {
                withContext(NonCancellable + Dispatchers.IO) { deleteSavedFile(output) }
            }
        }
    }
}
