/*
 * Loads an avatar image from a URL through Coil's shared image loader and fades it in over a
 * placeholder person icon. rememberPlanetAvatarImage produces a State holding the bitmap and a
 * progress value from 0 to 1. PlanetAvatarImage reads that State and draws the icon at alpha 1 -
 * progress and the image at alpha progress. A blank URL, or three unsuccessful attempts, leaves
 * the image null, so only the icon shows.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.drawable.Drawable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmapOrNull
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.delay

/**
 * Because the body is wrapped in key(url, sizePx), changing either value discards the loaded image
 * and the animation, so loading starts again from null at progress 0.
 */
@Composable
fun rememberPlanetAvatarImage(
    url: String,
    sizePx: Int,
): State<PlanetAvatarImageState> = key(url, sizePx) {
    val context = LocalContext.current
    val loader = Coil.imageLoader(context)
    // Keyed only on loader; restarts for a new URL or size come from the enclosing key.
    val image = produceState<ImageBitmap?>(
        initialValue = null,
        key1 = loader,
    ) {
        if (url.isBlank()) {
            return@produceState
        }
        // The size is raised to at least 1 so a zero size still makes a valid request. Coil's
        // crossfade is off because the fade is done here.
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(sizePx.coerceAtLeast(1))
            .crossfade(false)
            .build()
        // If the drawable can't become a bitmap, the value stays null and the icon remains.
        value = loadPlanetAvatar(loader, request)?.toBitmapOrNull()?.asImageBitmap()
    }
    val progress = animateFloatAsState(
        targetValue = if (image.value != null) 1f else 0f,
        animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small),
        label = "planetAvatarLoad",
    )
    // coerceIn keeps any animation overshoot inside the 0 to 1 alpha range.
    rememberUpdatedState(
        PlanetAvatarImageState(
            image = image.value,
            progress = progress.value.coerceIn(0f, 1f),
        ),
    )
}

@Composable
fun PlanetAvatarImage(
    state: State<PlanetAvatarImageState>,
    modifier: Modifier = Modifier,
) {
    val avatarState = state.value
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Person,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(0.38f)
                .graphicsLayer(alpha = 1f - avatarState.progress),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        )
        // The image is drawn only once loaded, on top of the icon.
        avatarState.image?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(alpha = avatarState.progress),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Returns the first successful drawable, or null after all attempts fail.
 */
private suspend fun loadPlanetAvatar(
    loader: ImageLoader,
    request: ImageRequest,
): Drawable? {
    // Up to three attempts, doubling the wait before each retry.
    repeat(3) { attempt ->
        if (attempt > 0) {
            // Waits 1000 ms before the second attempt (1000 shl 0) and 2000 ms before the third
            // (1000 shl 1).
            delay(1000L shl (attempt - 1))
        }
        val result = loader.execute(request)
        if (result is SuccessResult) {
            return result.drawable
        }
    }
    return null
}
