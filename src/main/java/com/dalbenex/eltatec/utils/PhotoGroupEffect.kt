/*
 * Warms Coil's image loader with the photos of the next two layouts after the current one,
 * wrapping around the list. It cancels those requests whenever the effect's keys change or the
 * composable leaves composition.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Dimension
import coil.size.Precision
import coil.size.Size
import com.dalbenex.eltatec.data.model.DynamicLayout
import kotlin.math.roundToInt

@Composable
private fun DynamicLayoutRenderContext.preloadAdjacentPhotoGroupLayouts(
    preloadEnabled: Boolean,
    layouts: List<DynamicLayout>,
    startIndex: Int,
    targetWidthPx: Float,
) {
    val context = LocalContext.current
    val targetWidth = targetWidthPx.roundToInt()

    // Rounding the width to whole pixels means sub-pixel width changes don't restart the effect.
    DisposableEffect(layouts, startIndex, targetWidth, context) {
        // With two layouts and startIndex 0, offsets 1 and 2 pick indices 1 and 0, so the current
        // layout itself is included. distinct then drops repeated URLs, and nodes that aren't
        // photos add no request.
        val requests = if (preloadEnabled && layouts.size >= 2 && !measurementOnly) {
            (1..2).mapNotNull { offset ->
                val nextLayout = layouts[(startIndex + offset) % layouts.size]
                (nextLayout.toNode() as? DynamicLayoutNode.Photo)?.imageUrl
            }
                .distinct()
                .map { url ->
                    context.imageLoader.enqueue(
                        ImageRequest.Builder(context)
                            .data(url)
                            .size(
                                Size(
                                    width = Dimension(targetWidth.coerceAtLeast(1)),
                                    height = Dimension.Undefined,
                                ),
                            )
                            .precision(Precision.INEXACT)
                            .build(),
                    )
                }
        } else {
            emptyList()
        }

        // Disposing each request cancels it if it is still loading.
        onDispose {
            requests.forEach { it.dispose() }
        }
    }
}
