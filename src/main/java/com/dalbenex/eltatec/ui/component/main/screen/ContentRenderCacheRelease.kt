/*
 * Disposal result for a composable effect that releases the shared render measurement cache token
 * when its owner leaves.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.eltatec.ui.component.main.screen.ContentRenderMeasurements

class ContentRenderCacheRelease(
    private val owner: Any
) : DisposableEffectResult {
    override fun dispose() {
        // Only the owner that registered the cache may clear it.
        synchronized(ContentRenderMeasurements) {
            // Identity check under the lock: if another owner has since taken the token, it is
            // left in place.
            if (ContentRenderMeasurements.cacheToken === owner) {
                ContentRenderMeasurements.cacheToken = null
            }
        }
    }
}
