/*
 * Turns the avatar objects in the planet's experience runtime state into Mapbox view annotations.
 * Objects that lack a usable user code or coordinates are dropped. Each one left is drawn as a
 * circular avatar with an optional state label, a pulse ring and a status emoji.
 * `ActivityAvatarAnnotations` filters the objects and lays out each marker. It hands the emoji to
 * `ActivityStatusEmoji`, which animates changes and draws the emoji through `EmojiSticker` with a
 * white outline.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapboxMapComposable
import com.mapbox.maps.viewannotation.geometry
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.CircularText
import com.dalbenex.eltatec.utils.RetryingAvatarImage

/**
 * The `profile` lookup is called with each avatar's user code while that avatar's annotation
 * content is composed, and it may return null.
 */
@Composable
@MapboxMapComposable
fun ActivityAvatarAnnotations(
    planet: PlanetViewModel,
    profile: (String) -> User?,
) {
    // A null runtime state or null object list gives an empty list, so no annotations are placed.
    // An object is kept only if its asset type is "avatar" and its shape has a center with at
    // least two values.
    val avatars = (planet.experienceRuntimeState?.objects ?: emptyList())
        .mapNotNull { obj ->
            val renderable = obj.assets?.takeIf { it.type == "avatar" }?.avatar ?: return@mapNotNull null
            val center = obj.shape?.center
                ?.takeIf { it.size >= 2 }
                ?: return@mapNotNull null
            // `isFinite` rejects NaN and infinite coordinates before the range check. A blank user
            // code is dropped because the label and profile lookup rely on it.
            if (renderable.userCode.isBlank() || !center[0].isFinite() || !center[1].isFinite()) {
                return@mapNotNull null
            }
            // The first coordinate is range-checked as a latitude, the second as a longitude.
            if (center[0] !in -90.0..90.0 || center[1] !in -180.0..180.0) {
                return@mapNotNull null
            }
            ActivityMapAvatar(
                obj.id,
                renderable.userCode,
                renderable.statusEmoji,
                center[0],
                center[1],
                obj.renderState?.locationValid != false && obj.renderState?.connected != false,
                obj.renderState?.returning == true,
                renderable.pulse,
            )
        }
    avatars.forEach { avatar ->
        key(avatar.id) {
            val options = ViewAnnotationOptions.Builder().apply {
                // `fromLngLat` takes longitude first, so the stored order (latitude, longitude) is
                // swapped here.
                geometry(Point.fromLngLat(avatar.longitude, avatar.latitude))
                variableAnchors(
                    listOf(
                        ViewAnnotationAnchorConfig.Builder().anchor(ViewAnnotationAnchor.CENTER).build(),
                    ),
                )
                // Overlap with other annotations and with the location puck is allowed, so avatars
                // close together or near the user stay drawn.
                allowOverlap(true)
                allowOverlapWithPuck(true)
                visible(true)
            }.build()
            ReactiveViewAnnotation(options) {
                val avatarSize = scaledDimension(45.dp)
                // Offline wins over returning. An avatar that is neither live nor returning shows
                // the offline text.
                val accessibilityState = when {
                    !avatar.live -> stringResource(R.string.activity_avatar_offline)
                    avatar.returning -> stringResource(R.string.activity_avatar_returning)
                    else -> null
                }
                val profile = profile(avatar.userCode)
                // The label falls back to the user code when there is no profile or the nickname
                // is blank.
                val target = profile?.nickname?.takeIf { it.isNotBlank() } ?: avatar.userCode
                // The outer box is 48dp larger than the avatar, leaving 24dp on each side for the
                // ring and circular text. Merged semantics make screen readers announce a single
                // button with the name and state.
                Box(
                    modifier = Modifier
                        .size(avatarSize + 48.dp)
                        .semantics(mergeDescendants = true) {
                            role = Role.Button
                            accessibilityState?.let { stateDescription = it }
                            contentDescription = target
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The same state string read to accessibility services is also drawn around
                    // the avatar.
                    if (accessibilityState != null) {
                        CircularText(
                            text = accessibilityState,
                            size = avatarSize,
                            color = FcColors.onBackground,
                        )
                    }
                    // Drawn before the inner box, so the avatar circle sits on top of the ring.
                    PlanetAvatarPulseRing(
                        pulse = avatar.pulse,
                        sizeDp = avatarSize,
                    )
                    Box(
                        modifier = Modifier
                            .size(avatarSize)
                            .shadowBehind(
                                shadow = FcShadows.layer1,
                                shape = CircleShape,
                            )
                            .background(FcColors.surface, CircleShape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The padding is a sixteenth of the size, for example about 2.8dp at an
                        // unscaled 45dp. Offline avatars are drawn at half opacity.
                        RetryingAvatarImage(
                            imageUrl = profile?.avatarImageUrl,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(avatarSize / 16)
                                .clip(CircleShape)
                                .alpha(if (avatar.live) 1f else 0.5f),
                        )
                        // Placed at the bottom-end corner, overriding the inner box's top-start
                        // alignment.
                        ActivityStatusEmoji(
                            emoji = avatar.emoji,
                            modifier = Modifier.align(Alignment.BottomEnd),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ActivityStatusEmoji(
    emoji: String,
    modifier: Modifier = Modifier,
) {
    // Trimming makes a whitespace-only emoji empty, so no sticker is shown.
    val visibleEmoji = emoji.trim()
    // Because `contentKey` only tracks emptiness, the scale and fade run when an emoji appears or
    // disappears. Swapping one emoji for another keeps the key, so the content just recomposes
    // without the transition.
    AnimatedContent(
        targetState = visibleEmoji,
        modifier = modifier,
        transitionSpec = {
            (
                scaleIn(animationSpec = spring(), initialScale = 0.72f) +
                    fadeIn(animationSpec = tween(120))
                ).togetherWith(
                    scaleOut(animationSpec = tween(90), targetScale = 0.72f) +
                        fadeOut(animationSpec = tween(120)),
                )
        },
        label = "activityEmoji",
        contentKey = { it.isNotEmpty() },
    ) { value ->
        if (value.isNotEmpty()) {
            EmojiSticker(value, 16.sp)
        }
    }
}

@Composable
@JvmName("EmojiSticker_r9BaKPg")
fun EmojiSticker(emoji: String, fontSize: TextUnit) {
    // The diagonal offsets use 0.7 on both axes, giving about 0.99 × 2dp ≈ 1.98dp. That keeps all
    // eight copies at nearly the same distance.
    val outline = 2.dp
    Box(contentAlignment = Alignment.Center) {
        // Eight offset copies around the emoji form its outline.
        listOf(
            -1f to 0f,
            1f to 0f,
            0f to -1f,
            0f to 1f,
            -0.7f to -0.7f,
            0.7f to -0.7f,
            -0.7f to 0.7f,
            0.7f to 0.7f,
        ).forEach { (x, y) ->
            Text(
                text = emoji,
                modifier = Modifier
                    .offset(x = outline * x, y = outline * y)
                    .drawWithContent {
                        // The glyph is drawn first, so the `SrcIn` white rectangle keeps only the
                        // glyph's pixels and turns each copy into a white silhouette.
                        drawContent()
                        drawRect(Color.White, blendMode = BlendMode.SrcIn)
                    },
                fontSize = fontSize,
            )
        }
        // The uncolored emoji is composed last, so it draws above the eight white copies.
        Text(
            text = emoji,
            fontSize = fontSize,
        )
    }
}
