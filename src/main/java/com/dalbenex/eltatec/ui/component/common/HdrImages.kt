/*
 * Wraps Coil's AsyncImage and SubcomposeAsyncImage so that HDR images can switch their window into
 * HDR mode while they are on screen. hdrDisplayModel rewrites the model into an ImageRequest only
 * on API 31+, when LocalHdrDisplayAllowed is true and the display reports HDR. Each image records
 * its latest painter state. When that state holds an HDR bitmap, hdrVisibility registers lifecycle
 * and pre-draw callbacks. Those callbacks call updateHdrWindowState, which sets or clears this
 * image's lease in HdrWindows. The lease is cleared again on dispose.
 */
package com.dalbenex.eltatec.ui.component.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope
import coil.request.ImageRequest
import com.dalbenex.eltatec.utils.HdrCompatibilityDecoder
import com.dalbenex.eltatec.utils.HdrDisplayTransformation

/**
 * Defaults to true, so HDR handling is on unless an ancestor provides false; being static, a
 * changed value recomposes the whole providing subtree.
 */
val LocalHdrDisplayAllowed: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Each load callback first records the state for hdrVisibility and then runs the caller's
 * callback.
 */
@Composable
fun HdrAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    colorFilter: ColorFilter? = null,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
) {
    val hdrModel = hdrDisplayModel(model)
    // Keyed on hdrModel, so a new request starts from Empty instead of keeping the previous
    // image's Success state.
    val painterState = remember(hdrModel) {
        mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty)
    }
    AsyncImage(
        model = hdrModel,
        contentDescription = contentDescription,
        modifier = modifier.then(hdrVisibility(state = painterState.value)),
        onLoading = {
            painterState.value = it
            onLoading?.invoke(it)
        },
        onSuccess = {
            painterState.value = it
            onSuccess?.invoke(it)
        },
        onError = {
            painterState.value = it
            onError?.invoke(it)
        },
        contentScale = contentScale,
        colorFilter = colorFilter,
    )
}

/**
 * observeVisibility set to false skips window leasing but still rewrites the model for HDR.
 */
@Composable
fun HdrSubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    observeVisibility: Boolean = true,
    content: @Composable SubcomposeAsyncImageScope.() -> Unit,
) {
    val hdrModel = hdrDisplayModel(model)
    val painterState = remember(hdrModel) {
        mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty)
    }
    SubcomposeAsyncImage(
        model = hdrModel,
        contentDescription = contentDescription,
        modifier = modifier.then(
            hdrVisibility(
                state = painterState.value,
                observeVisibility = observeVisibility,
            ),
        ),
        onState = { painterState.value = it },
        contentScale = contentScale,
        content = content,
    )
}

/**
 * Reuses the builder of a passed ImageRequest so its existing settings survive; any other model
 * becomes the data of a fresh request.
 */
@Composable
private fun hdrDisplayModel(
    model: Any?,
): Any? {
    val context = LocalContext.current
    val hdrDisplayAllowed = LocalHdrDisplayAllowed.current
    val view = LocalView.current
    // display is null while the view is detached, which counts as non-HDR.
    val isHdrDisplay = view.display?.isHdr == true
    // isHdr is read during composition, so a display change only applies after something
    // recomposes.
    return remember(model, context, hdrDisplayAllowed, isHdrDisplay) {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !hdrDisplayAllowed ||
            !isHdrDisplay
        ) {
            model
        } else {
            val apiLevel = Build.VERSION.SDK_INT
            val requestBuilder =
                (model as? ImageRequest)?.newBuilder()
                    ?: ImageRequest.Builder(context).data(model)
            // The parameter's memory cache key keeps HDR results apart from normal ones for the
            // same data and includes the API level, e.g. "hdr-compat-34-2.0-v1" on API 34.
            val highQualityRequestUpdater = requestBuilder.setParameter(
                key = "bounded-hdr-display",
                value = true,
                memoryCacheKey = "hdr-compat-$apiLevel-2.0-v1",
            )
            // For a request, its data is checked rather than the request object itself.
            val data = (model as? ImageRequest)?.data ?: model
            // Only on API 34 and only for already decoded Bitmap or BitmapDrawable data,
            // HdrDisplayTransformation is placed ahead of any transformations the caller's request
            // already had.
            if (
                apiLevel == Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                (data is Bitmap || data is BitmapDrawable)
            ) {
                val existingTransformations = (model as? ImageRequest)?.transformations.orEmpty()
                highQualityRequestUpdater.transformations(
                    listOf(HdrDisplayTransformation) + existingTransformations,
                )
            }
            highQualityRequestUpdater.build()
        }
    }
}

/**
 * Returns a plain Modifier unless the loaded image is an HDR bitmap; otherwise it attaches
 * listeners that keep this image's window lease updated.
 */
@Composable
private fun hdrVisibility(
    state: AsyncImagePainter.State,
    observeVisibility: Boolean = true,
): Modifier {
    val hdrDisplayAllowed = LocalHdrDisplayAllowed.current
    // Only a Success whose drawable is a BitmapDrawable yields a bitmap; any other drawable never
    // takes a lease.
    val bitmap = (state as? AsyncImagePainter.State.Success)
        ?.result
        ?.drawable
        ?.let { it as? BitmapDrawable }
        ?.bitmap
    // A bitmap counts as HDR if HdrCompatibilityDecoder.rendered maps it to true, or on API 34+ if
    // it has a gainmap, since hasGainmap needs that level.
    val isHdrBitmap = bitmap != null && (
        HdrCompatibilityDecoder.rendered[bitmap] == true ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    bitmap.hasGainmap()
                )
            )
    return if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        !hdrDisplayAllowed ||
        !observeVisibility ||
        !isHdrBitmap
    ) {
        Modifier
    } else {
        val view = LocalView.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Inside a Compose dialog the view's parent supplies the dialog window; otherwise the
        // hosting Activity's window is used, and it is null when no Activity is found.
        val dialog = view.parent as? DialogWindowProvider
        val window = dialog?.window ?: view.context.findActivityOrNull()?.window
        // A stable identity for this image serves as its lease key, so several images can hold
        // leases on one window independently.
        remember { Any() }.let { token ->
            val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
            // Changing the view, window or lifecycle disposes the old listeners and clears the
            // lease before new ones register.
            DisposableEffect(view, window, lifecycle) {
                // Re-evaluate the HDR lease on lifecycle changes and before every draw.
                val lifecycleObserver = LifecycleEventObserver { _, _ ->
                    updateHdrWindowState(view, window, coordinates, lifecycle, token)
                }
                val viewTreeObserver = view.viewTreeObserver
                val preDrawListener = ViewTreeObserver.OnPreDrawListener {
                    updateHdrWindowState(view, window, coordinates, lifecycle, token)
                    // Returning true lets the draw proceed.
                    true
                }
                lifecycle.addObserver(lifecycleObserver)
                viewTreeObserver.addOnPreDrawListener(preDrawListener)
                onDispose {
                    lifecycle.removeObserver(lifecycleObserver)
                    // Removing a listener from a ViewTreeObserver that is no longer alive throws,
                    // hence the check.
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                    }
                    // Clears only this image's token; other images' leases on the same window
                    // stay.
                    window?.let { HdrWindows.setHdrLease(window = it, token = token, active = false) }
                }
            }
            // Positions go into state that updateHdrWindowState reads at the next pre-draw or
            // lifecycle event.
            Modifier.onGloballyPositioned { coordinates.value = it }
        }
    }
}

/**
 * Recomputes whether this image should hold its lease and passes the result to HdrWindows; it does
 * nothing for a null window.
 */
fun updateHdrWindowState(
    view: View,
    window: Window?,
    coordinates: MutableState<LayoutCoordinates?>,
    lifecycle: Lifecycle,
    token: Any,
) {
    // Missing or detached coordinates give null bounds, which forces active to false.
    val bounds = coordinates.value?.takeIf { it.isAttached }?.boundsInWindow()
    // The image must be resumed, shown and visible on an HDR display, with window bounds of
    // positive size that overlap the root view; e.g. a left edge of 1200 in a 1080-wide root view
    // is off screen, so the lease is inactive.
    val active = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        view.isShown &&
        view.windowVisibility == View.VISIBLE &&
        view.display?.isHdr == true &&
        bounds != null &&
        bounds.width > 0f &&
        bounds.height > 0f &&
        bounds.right > 0f &&
        bounds.bottom > 0f &&
        bounds.left < view.rootView.width &&
        bounds.top < view.rootView.height
    if (window != null) {
        HdrWindows.setHdrLease(window = window, token = token, active = active)
    }
}

/**
 * Unwraps ContextWrapper base contexts until an Activity is found; a wrapper whose base is itself,
 * or a non-wrapper, ends in null.
 */
private tailrec fun Context.findActivityOrNull(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.takeUnless { it === this }?.findActivityOrNull()
    else -> null
}
