package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import com.mapbox.maps.MapSnapshotOptions
import com.mapbox.maps.Size
import com.mapbox.maps.Snapshotter
import com.mapbox.maps.Style
import java.io.File
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/** Screen positions, in painter units, of the places a frame draws (head, moments, track heads). */
internal class ProjectedLayout(private val points: Map<PlaybackPlace, PointF>) : (PlaybackPlace) -> PointF {
    override fun invoke(place: PlaybackPlace): PointF = points.getValue(place)
}

/** The export's snapshotter: 360x640 units at 3 pixels each, so frames are 1080x1920. */
internal fun openSnapshotter(context: Context): Snapshotter =
    Snapshotter(context, MapSnapshotOptions.Builder().size(Size(360f, 640f)).pixelRatio(3f).build())

/** The temporary file the video is encoded into before it is copied to the gallery. */
internal fun prepareFile(context: Context): File = File.createTempFile("playback-", ".mp4", context.cacheDir)

/**
 * Applies [frame]'s route and camera to the snapshotter and takes its map picture; the bitmap and
 * the positions of the frame's places go into [mapFrame].
 */
internal suspend fun renderFrame(
    ownsAccount: () -> Boolean,
    trail: PlaybackTrail,
    style: Style,
    frame: PlaybackFrame,
    snapshotter: Snapshotter,
    mapFrame: Ref.ObjectRef<Pair<Bitmap, ProjectedLayout>?>,
) {
    ensureOwner(ownsAccount)
    trail.applyFrame(style, frame, false)
    snapshotter.setCamera(cameraOptions(frame.camera, PlaybackViewport(), 1.0))
    val points = LinkedHashMap<PlaybackPlace, PointF>()
    mapFrame.element = suspendCancellableCoroutine<Pair<Bitmap, ProjectedLayout>> { continuation ->
        snapshotter.start(SnapshotPointsCallback(frame, points)) { bitmap, error ->
            if (bitmap == null) {
                continuation.resumeWithException(IOException(error))
            } else {
                // A cancelled export recycles the bitmap it no longer takes.
                val value = bitmap to ProjectedLayout(points)
                continuation.resume(value) { cause -> BitmapRecycler(cause, value, continuation.context) }
            }
        }
    }
}

/** Reports the share of frames done after frame [index] of [total]. */
internal fun releaseFrame(ownsAccount: () -> Boolean, progress: (Double) -> Unit, index: Int, total: Int) {
    ensureOwner(ownsAccount)
    progress((index + 1).toDouble() / total)
}
