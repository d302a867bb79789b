/*
 * Encodes a playback timeline into a video file, one frame at a time. For each frame, renderFrame
 * runs on the main thread and fills a shared reference with a map bitmap and its projected layout.
 * That bitmap gets a fading blurred bottom band and the painter's overlay, then goes to the
 * encoder and is recycled. After each frame, releaseFrame runs on the main thread with the index
 * and total.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.mapbox.maps.Snapshotter
import com.mapbox.maps.Style
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Suppress("LongParameterList", "NestedBlockDepth")
internal suspend fun CoroutineScope.exportFrames(
    output: File,
    timeline: PlaybackTimeline,
    ownsAccount: () -> Boolean,
    trail: PlaybackTrail,
    style: Style,
    snapshotter: Snapshotter,
    painter: PlaybackPainter,
    avatar: Bitmap?,
    companionImages: Map<String, Bitmap>,
    progress: (Double) -> Unit,
) {
    PlaybackVideoEncoder().use { encoder ->
        encoder.prepare(output)
        // 30 frames per unit of timeline time, plus a 2.5 tail after the timeline ends.
        val total = ceil((timeline.duration + 2.5) * 30).toInt()
        // For example, a duration of 10 gives ceil(12.5 * 30) = 375 frames, timed 0 to 374/30.
        for (index in 0 until total) {
            // Checks for cancellation before each frame, so a cancelled scope stops between
            // frames.
            ensureActive()
            val time = index / 30.0
            val frame = timeline.frameAt(time)
            val mapFrame = Ref.ObjectRef<Pair<Bitmap, ProjectedLayout>?>()
            try {
                withContext(Dispatchers.Main.immediate) {
                    renderFrame(ownsAccount, trail, style, frame, snapshotter, mapFrame)
                }
                val (original, layout) =
                    checkNotNull(mapFrame.element)
                val canvas = Canvas(original)
                val background = blurBottomBand(original, 3f, 128f)
                try {
                    // Blurred map copy behind the bottom band, fading in as the frame time grows.
                    val destination =
                        RectF(
                            0f,
                            original.height - 480f,
                            original.width.toFloat(),
                            original.height.toFloat(),
                        )
                    val paint =
                        Paint(Paint.FILTER_BITMAP_FLAG).apply {
                            // Alpha rises from 0 to 255 over the first third of a time unit: at
                            // time 0.1, 255 * 0.3 gives 76.
                            alpha = (255 * (frame.time * 3).coerceIn(0.0, 1.0)).toInt()
                        }
                    canvas.drawBitmap(background, null, destination, paint)
                } finally {
                    background.recycle()
                }
                val saved = canvas.save()
                // Scaling by 3 lets the painter draw in 360 by 640 units, and restoreToCount
                // undoes the scale even if drawing throws.
                canvas.scale(3f, 3f, 0f, 0f)
                try {
                    painter.draw(
                        canvas,
                        360f,
                        640f,
                        frame.time,
                        frame.phase,
                        frame,
                        avatar,
                        layout,
                        false,
                        companionImages,
                        20f,
                    )
                } finally {
                    canvas.restoreToCount(saved)
                }
                encoder.append(original, index)
            } finally {
                // Recycles the snapshot bitmap even when drawing or encoding throws, and skips
                // this if renderFrame never filled the reference.
                mapFrame.element?.first?.recycle()
            }
            withContext(Dispatchers.Main.immediate) {
                releaseFrame(ownsAccount, progress, index, total)
            }
        }
        // This is reached only after every frame is appended, and use closes the encoder on every
        // path.
        encoder.finish()
    }
}
