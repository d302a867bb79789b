/*
 * Displays a profile avatar and, when an upload with a new id arrives, sweeps the new photo in
 * over the previous one. The LaunchedEffect is the only writer of the remembered state: it moves
 * the current photo to coveredPhoto, installs the new one in shownPhoto, then animates reveal from
 * 0 to 1. The Box draws coveredPhoto underneath and masks shownPhoto with a diagonal gradient
 * driven by reveal.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import com.dalbenex.eltatec.ui.component.main.UploadedProfileAvatar
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.RetryingAvatarImage
import kotlin.math.exp

@Composable
fun ProfileAvatarReveal(
    imageUrl: String,
    uploadedAvatar: UploadedProfileAvatar?,
    modifier: Modifier,
) {
    val shownPhoto = remember { mutableStateOf<Any?>(uploadedAvatar?.image ?: imageUrl) }
    val coveredPhoto = remember { mutableStateOf<Any?>(null) }
    // The upload present at first composition counts as already shown, so it appears without a
    // sweep.
    val consumedUpload = remember { mutableStateOf(uploadedAvatar?.id) }
    val reveal = remember { Animatable(1f) }

    LaunchedEffect(uploadedAvatar?.id, imageUrl) {
        if (uploadedAvatar == null || uploadedAvatar.id == consumedUpload.value) {
            // When the URL matches the upload's URL, the upload's own photo stays visible. With no
            // upload, the URL always differs from null and replaces the photo.
            if (imageUrl != uploadedAvatar?.url) {
                coveredPhoto.value = null
                shownPhoto.value = imageUrl
                reveal.snapTo(1f)
            }
            return@LaunchedEffect
        }

        // Marking the id consumed before animating means a relaunch for the same upload takes the
        // branch above instead of sweeping again.
        consumedUpload.value = uploadedAvatar.id
        coveredPhoto.value = shownPhoto.value
        shownPhoto.value = uploadedAvatar.image ?: uploadedAvatar.url
        // Hides the new photo before its first frame so that only the covered photo shows.
        reveal.snapTo(0f)
        try {
            // Exponential ease-out for the reveal sweep.
            reveal.animateTo(
                1f,
                tween(
                    durationMillis = FcMotion.largeMovementDurationMillis,
                    easing = ::avatarRevealProgress,
                ),
            )
        } finally {
            // This runs on completion and on cancellation, so the covered photo is removed either
            // way.
            coveredPhoto.value = null
        }
    }

    Box(modifier = modifier) {
        coveredPhoto.value?.let {
            ProfileAvatarRevealPhoto(it, Modifier.fillMaxSize())
        }

        ProfileAvatarRevealPhoto(
            shownPhoto.value,
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    val progress = reveal.value.coerceIn(0f, 1f)
                    val edgeWidth = 0.055f
                    val center = progress
                    // The default gradient runs from top-left to bottom-right. At progress 0.5 it
                    // stays opaque up to 0.445, fades until 0.5 and is transparent beyond. At 0
                    // the whole photo is transparent.
                    drawRect(
                        brush = Brush.linearGradient(
                            0f to Color.White,
                            (center - edgeWidth).coerceAtLeast(0f) to Color.White,
                            center.coerceAtMost(1f) to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
        )
    }
}

/**
 * Ease-out curve that rises monotonically, for example 0.5 gives 1−4e⁻³≈0.80. Near 1 it reaches
 * about 0.983, and the clamp then snaps it to 1.
 */
private fun avatarRevealProgress(progress: Float): Float {
    if (progress <= 0f) return 0f
    if (progress >= 1f) return 1f
    return 1f - (progress * 6f + 1f) * exp(-6f * progress)
}

@Composable
private fun ProfileAvatarRevealPhoto(
    photo: Any?,
    modifier: Modifier,
) {
    // Bitmaps from a fresh upload draw directly; any other value goes to RetryingAvatarImage.
    when (photo) {
        is Bitmap -> Image(
            bitmap = photo.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )

        else -> RetryingAvatarImage(
            imageUrl = photo,
            modifier = modifier,
            crossfade = false,
            crop = true,
        )
    }
}
