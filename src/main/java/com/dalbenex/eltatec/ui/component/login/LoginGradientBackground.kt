/*
 * Hosts a LoginGradientView in Compose and ties its activity to the lifecycle. The view is
 * remembered per context, so recomposition reuses it. An observer drives it from lifecycle events,
 * and leaving composition removes that observer and deactivates the view.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun LoginGradientBackground(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val view = remember(context) { LoginGradientView(context) }

    AndroidView(
        factory = { view },
        modifier = modifier,
    )

    DisposableEffect(view, lifecycle) {
        val observer = GradientActiveObserver(view, lifecycle)
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Deactivates explicitly, since removing the observer delivers no further events.
            view.setActive(false)
        }
    }
}
