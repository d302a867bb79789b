/*
 * Returns a different result from the same captured target depending on mode. Mode 0 wraps the
 * target in a ContentRenderCacheRelease. Mode 1 records a measured size into
 * ContentRenderMeasurements. Any other mode registers an onDispose that calls
 * disposeStorylineDateScrubber(target).
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.ui.component.main.screen.ContentRenderCacheRelease

class DisposableEffectLambda(
    private val target: Any,
    private val mode: Int,
) : (Any) -> Any {
    override fun invoke(o: Any): Any {
        when(mode) {
            0 -> {
                 o as DisposableEffectScope
                 return ContentRenderCacheRelease(target)
            }
            1 -> {
                val lockTarget = (o as IntSize)
                val maxWidth =lockTarget.width.toFloat()
                val maxHeight = lockTarget.height.toFloat()
                // Both fields are written inside one lock on ContentRenderMeasurements. When
                // toPixelSizeString returns null, neither field changes and the previous token and
                // size stay.
                synchronized(ContentRenderMeasurements) {
                    val pixelSize = toPixelSizeString(maxWidth, maxHeight, 1f)
                    if (pixelSize != null) {
                        ContentRenderMeasurements.cacheToken = target
                        ContentRenderMeasurements.overrideRenderSize = pixelSize
                    }
                }
                // Unit is returned explicitly because the function type is (Any) -> Any.
                return Unit
            }
            else -> {

                return  (o as DisposableEffectScope).onDispose {
                    disposeStorylineDateScrubber(target)
                }
            }
        }
    }
}
