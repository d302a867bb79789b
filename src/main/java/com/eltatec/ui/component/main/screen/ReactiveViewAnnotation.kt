/*
 * Wraps Mapbox's compose ViewAnnotation so the annotation gets one remembered content lambda for
 * its whole lifetime, while what it renders follows the caller's newest content.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener
import androidx.compose.ui.Modifier

@Composable
@MapboxMapComposable
fun ReactiveViewAnnotation(
    options: ViewAnnotationOptions,
    modifier: Modifier = Modifier,
    presentation: OnViewAnnotationUpdatedListener? = null,
    content: @Composable () -> Unit
) {
    // rememberUpdatedState keeps the same state object and refreshes its value on each
    // recomposition; stableContent reads it when invoked.
    val latestContent = rememberUpdatedState(content)
    // The lambda handed to ViewAnnotation stays the same; it always shows the latest content.
    val stableContent = remember<@Composable () -> Unit> {
        { latestContent.value() }
    }
    ViewAnnotation(
        options,
        modifier,
        presentation,
        stableContent
    )
}
