/*
 * Renders the media nodes of a dynamic layout: single photos, groups that show one media child at
 * a time, and videos. Photo and video elements size themselves the same way. A corner inset comes
 * from `getCornerRadius` times the render context's `scaleFactor`, the media size comes from
 * `resolveSize` over the shared `mediaSizes` map, and the height comes from `computeScaledWidth`.
 * `mediaSizes` is mutable state shared through the render context: photos without a declared size
 * write their decoded drawable size into it, and videos write the size their player reports. Photo
 * groups keep their selection in `galleryIndices` by node path and publish the selected video's
 * URL to `VideoPlaybackCoordinator`, which `VideoElement` checks before playing looping videos.
 */
@file:JvmName("DynamicLayoutMediaKt")

package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.imageLoader
import coil.request.ImageRequest
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.HdrSubcomposeAsyncImage
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.shimmerBaseColor
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws one photo at `width` dp. The extra `height` only matters for aspect-fill photos in a fixed
 * presentation. `resolveSize` must return a size for the node, or the `!!` throws. When
 * `LocalExportImages` is present, it draws supplied bitmaps directly instead of loading the photo.
 */
@Composable
fun PhotoElement(
    node: DynamicLayoutNode.Photo,
    modifier: Modifier,
    width: Float,
    height: Float = 0f,
) {
    val renderContext = LocalDynamicLayoutRenderContext.current
    val cardShape = createSquircleShape(FcRadii.card)
    val photoShape = createSquircleShape(FcRadii.mediaInner)
    val baseCornerRadius = getCornerRadius(node, renderContext.mediaAlignsWithText)
    // The base radius is scaled into dp, for example 12 × 1.5 = 18. The inset always enters the
    // height calculation, but it is only applied as side padding when `hasCorner` is set.
    val horizontalCornerInset = baseCornerRadius * renderContext.scaleFactor
    val mediaSize = resolveSize(node, renderContext.mediaSizes)!!
    val mediaWidth = mediaSize.first
    val mediaHeight = mediaSize.second
    var contentHeight = computeScaledWidth(
        width,
        mediaWidth,
        mediaHeight,
        horizontalCornerInset,
    )
    // A cropped photo in a fixed presentation grows to at least the slot height: a computed 120
    // with height 200 becomes 200. With the default height of 0, nothing changes.
    if (node.aspectFill && renderContext.presentation.isFixed) {
        contentHeight = max(contentHeight, height)
    }
    val contentScale = if (node.aspectFill) ContentScale.Crop else ContentScale.Fit

    // Scales the blurred placeholder as if it had the photo's own aspect ratio.
    val placeholderContentScale = remember(mediaSize, node.aspectFill) {
        // A zero height gives Infinity, 0/0 gives NaN, and a negative size gives a negative ratio;
        // each of these falls back to a square 1:1 shape.
        val aspectRatio = mediaWidth / mediaHeight
        val safeAspect = when {
            aspectRatio.isInfinite() || aspectRatio.isNaN() || aspectRatio <= 0F -> 1F
            else -> aspectRatio
        }
        val measuredSource = Size(safeAspect, 1F)
        val fallbackScale = if (node.aspectFill) ContentScale.Crop else ContentScale.Fit
        object : ContentScale {
            /**
             * The blurred bitmap has its own small size, so the fill or crop scale is first
             * computed for a source of the photo's aspect ratio and then divided by the bitmap's
             * real size. For example, with a 4:3 photo, a 300×300 box, Crop and a 32×32 bitmap,
             * Crop gives 300, so scaleX = 300 × 1.333 / 32 = 12.5 and scaleY = 300 / 32 = 9.375.
             * The bitmap is drawn at 400×300, exactly where the cropped photo will be.
             */
            override fun computeScaleFactor(srcSize: Size, dstSize: Size): ScaleFactor {
                // Empty source or destination sizes return an identity scale, which avoids
                // dividing by zero.
                if (srcSize.width <= 0F || srcSize.height <= 0F || dstSize.width <= 0F || dstSize.height <= 0F) {
                    return ScaleFactor(1F, 1F)
                }
                val baseScale = fallbackScale.computeScaleFactor(measuredSource, dstSize)
                return ScaleFactor(
                    baseScale.scaleX * measuredSource.width / srcSize.width,
                    baseScale.scaleY * measuredSource.height / srcSize.height,
                )
            }
        }
    }

    val exportImages = LocalExportImages.current
    val context = LocalContext.current
    // Keyed on `blurHash`, so a new hash restarts decoding. The value is set back to null first,
    // so the previous placeholder is not shown while the new one decodes. Decoding runs on the
    // Default dispatcher and is serialized on the `BlurHashDecoder` object across all photos. In
    // export mode, no placeholder is decoded at all.
    val blurHashBitmap by produceState<Bitmap?>(initialValue = null, key1 = node.blurHash) {
        value = null
        value = if (exportImages == null) {
            withContext(Dispatchers.Default) {
                synchronized(BlurHashDecoder) {
                    BlurHashDecoder.decode(node.blurHash)
                }
            }
        } else {
            null
        }
    }
    // Rebuilt only when the decoded bitmap changes; fades in over 1000 ms.
    val blurHashRequest = remember(blurHashBitmap) {
        ImageRequest.Builder(context)
            .data(blurHashBitmap)
            .crossfade(1_000)
            .build()
    }
    // Keyed on the URL only, so recompositions reuse the same request instead of starting a new
    // load.
    val request = remember(node.imageUrl) {
        ImageRequest.Builder(context)
            .data(node.imageUrl)
            .crossfade(1_000)
            .build()
    }

    // Width and height are fixed before the padding, so the outer box keeps the full size while
    // the content shrinks by twice the inset.
    val layoutSized = modifier
        .height(contentHeight.dp)
        .width(width.dp)
        .then(
            if (node.hasCorner) Modifier.padding(horizontal = horizontalCornerInset.dp) else Modifier,
        )
    // Inside a palette-themed layout, a level-2 light shadow layer is used; otherwise the media
    // shadow is used.
    val defaultStyle = if (LocalDynamicLayoutPalette.current != null) {
        FcShadows.createLayer(2, dark = false)
    } else {
        FcShadows.media
    }
    Box(
        modifier = layoutSized
            .shadowBehind(defaultStyle, cardShape)
            .then(
                if (node.hasCorner) {
                    Modifier.clip(cardShape)
                } else {
                    Modifier.background(
                        LocalDynamicLayoutPalette.current?.surface ?: FcColors.surface,
                        cardShape,
                    )
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Export mode needs a bitmap for every photo URL and throws `IllegalStateException` if one
        // is absent. It shows no placeholder or crossfade.
        if (exportImages != null) {
            val bitmap = exportImages[node.imageUrl]
                ?: throw IllegalStateException("Export image unavailable")
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .clip(photoShape)
                    .fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            val playbackContext = LocalDynamicLayoutPlaybackContext.current
            // True only while playback is active and this element's page is the current page.
            val shouldInitializeTarget = playbackContext.isActive &&
                    playbackContext.page == playbackContext.currentPage
            HdrSubcomposeAsyncImage(
                request,
                null,
                Modifier
                    .clip(photoShape)
                    .fillMaxSize(),
                contentScale,
                shouldInitializeTarget,
            ) {
                val painterState = painter.state
                // Without a declared size, the decoded drawable's intrinsic size is stored under
                // the image URL, so later calls to `resolveSize` can use the real ratio. The size
                // is stored only when preparation is allowed and both dimensions are positive;
                // Android drawables report -1 when they have no intrinsic size.
                if (!node.hasDeclaredSize) {
                    val preparationAllowed = LocalVideoPreparationAllowed.current
                    LaunchedEffect(painterState, node.imageUrl, preparationAllowed) {
                        val drawable = (painterState as? AsyncImagePainter.State.Success)?.result?.drawable
                        if (preparationAllowed && drawable != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                            renderContext.mediaSizes[node.imageUrl] =
                                drawable.intrinsicWidth.toFloat() to drawable.intrinsicHeight.toFloat()
                        }
                    }
                }
                // The crossfade switches on a boolean, so it animates once from placeholder to
                // photo using the theme's tween rather than on every painter state.
                val loaded = painterState is AsyncImagePainter.State.Success
                Crossfade(
                    targetState = loaded,
                    modifier = Modifier.fillMaxSize(),
                    animationSpec = FcMotion.tweenSpecWithDefaults(),
                    label = "ImageCrossfade",
                ) { isLoaded ->
                    if (isLoaded) {
                        // The loupe is enabled unless the presentation is static, and it forwards
                        // taps to the render context's callback.
                        SubcomposeAsyncImageContent(
                            modifier = Modifier
                                .fillMaxSize()
                                .photoLoupe(
                                    node.imageUrl,
                                    !renderContext.presentation.isStatic,
                                    renderContext.onContentTap,
                                ),
                            contentScale = contentScale,
                        )
                    } else if (blurHashBitmap != null) {
                        // Uses `placeholderContentScale`, so the blurred image lines up with where
                        // the photo will land.
                        AsyncImage(
                            model = blurHashRequest,
                            contentDescription = null,
                            modifier = Modifier
                                .clip(photoShape)
                                .fillMaxSize(),
                            contentScale = placeholderContentScale,
                        )
                    } else {
                        // With no photo and no placeholder, a 5% tint of `onBackground` fills the
                        // area.
                        Box(
                            modifier = Modifier
                                .clip(photoShape)
                                .fillMaxSize()
                                .background(
                                    (
                                        LocalDynamicLayoutPalette.current?.onBackground
                                            ?: FcColors.onBackground
                                    ).copy(alpha = 0.05f),
                                ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one media child of the layout at a time, and in non-static presentations lets a tap step
 * to the next one. The selection is read from `galleryIndices` by node path and falls back to 0
 * when it is missing or out of range: a stored 5 with 3 items shows item 0.
 */
@Composable
fun PhotoGroupElement(
    layout: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float = 0f,
) {
    val renderContext = LocalDynamicLayoutRenderContext.current
    val playbackContext = LocalDynamicLayoutPlaybackContext.current
    val nodePath = LocalDynamicLayoutNodePath.current
    val items = remember(layout) {
        layout.getMediaChildren()
    }
    val selectedIndex = (renderContext.galleryIndices[nodePath] ?: 0)
        .takeUnless { it < 0 || it >= items.size } ?: 0
    val selectedItem = items.getOrNull(selectedIndex)
    // Converted only so the selected item can be checked for being a video.
    val selectedNode = selectedItem?.let { it.toNode() }
    val selectedVideo = selectedNode as? DynamicLayoutNode.Video
    // Active only on the current page of active playback in a non-static presentation.
    val isActive = playbackContext.isActive &&
            playbackContext.page == playbackContext.currentPage &&
            !renderContext.presentation.isStatic

    // While this group is active and its selected item is a video, that video's URL becomes the
    // coordinator's active URL. On dispose, for example when the selection changes, the group goes
    // inactive or it leaves composition, the URL is reset only if the coordinator still holds it,
    // so a newer owner keeps its value.
    DisposableEffect(selectedVideo?.videoUrl, isActive) {
        val videoUrl = selectedVideo?.videoUrl
        if (videoUrl != null && isActive) {
            VideoPlaybackCoordinator.setActiveUrl(videoUrl)
        }
        onDispose {
            if (videoUrl != null && isActive) {
                if (VideoPlaybackCoordinator.activeUrl == videoUrl) {
                    VideoPlaybackCoordinator.setActiveUrl("")
                }
            }
        }
    }

    // Preloads the other photos of the group at the element's pixel width.
    val context = LocalContext.current
    // Converts the dp width to pixels, for example 360 dp at density 3 becomes 1080 px.
    val preloadSizePx = with(LocalDensity.current) { width.dp.roundToPx() }
    // While active, enqueues loads for every photo child except the selected one; video children
    // are skipped. When any key changes or the element leaves, the whole batch is disposed, so a
    // new selection cancels the old preloads before starting new ones.
    DisposableEffect(selectedIndex, isActive, items, preloadSizePx) {
        val preloads = if (isActive) {
            items.filterIndexed { index, _ -> index != selectedIndex }
                .mapNotNull { it.toNode() as? DynamicLayoutNode.Photo }
                .map { photo ->
                    context.imageLoader.enqueue(
                        ImageRequest.Builder(context)
                            .data(photo.imageUrl)
                            .size(preloadSizePx)
                            .build(),
                    )
                }
        } else {
            emptyList()
        }
        onDispose {
            for (preload in preloads) {
                preload.dispose()
            }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (selectedItem == null) {
            // A group with no children reserves a square of `width` by `width`.
            Spacer(modifier = Modifier.width(width.dp).height(width.dp))
        } else {
            DynamicLayoutElementContent(
                selectedItem,
                Modifier,
                width,
                height,
            )
        }
        // Indicators appear only for groups of two or more items, and never in measurement-only
        // passes.
        if (items.size > 1 && !renderContext.measurementOnly) {
            // Wraps around at the end: with item 2 of 3 selected, the next index is (2 + 1) % 3 =
            // 0.
            val openQuickPhotos = {
                // Steps the group to its next item; the selection is kept per node path.
                renderContext.galleryIndices[nodePath] = (selectedIndex + 1) % items.size
            }
            // Formatted with a 1-based position and the item count, for example 2 and 3.
            val galleryDescription = stringResource(
                R.string.dynamic_layout_photo_group_description,
                selectedIndex + 1,
                items.size,
            )
            // The outer 8 dp padding places the row, and the inner 8 dp sits inside the clickable
            // area, so the tap target extends 8 dp around the dots. Static presentations get
            // neither semantics nor a click handler.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .then(
                        if (renderContext.presentation.isStatic) {
                            Modifier
                        } else {
                            Modifier.semantics { contentDescription = galleryDescription }
                        },
                    )
                    .then(
                        if (renderContext.presentation.isStatic) {
                            Modifier
                        } else {
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClickLabel = galleryDescription,
                                onClick = openQuickPhotos,
                            )
                        },
                    )
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the indices in the window's `visibleRange` get a dot. The selected dot is
                // drawn at 0.85 white; the others are 0.45 white inside a 0.9 layer, about 0.41 in
                // effect.
                PhotoGroupIndicatorWindow(
                    items.size,
                    selectedIndex,
                ).visibleRange.forEach { itemIndex ->
                    val isSelected = itemIndex == selectedIndex
                    Box(
                        modifier = Modifier
                            .width(18.dp)
                            .height(4.dp)
                            .graphicsLayer { alpha = if (isSelected) 1f else 0.9f }
                            .background(
                                FcColors.pureWhite.copy(
                                    alpha = if (isSelected) 0.85f else 0.45f,
                                ),
                                pillShape,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Sizes itself exactly like `PhotoElement`, except that the corner inset padding is always
 * applied. Non-looping videos get a shadow and a tinted background; looping ones get no shadow and
 * the shimmer base colour. The clip radius is the card radius for cornered nodes, otherwise the
 * inner media radius for non-looping videos and the video radius for looping ones.
 */
@Composable
fun VideoElement(
    node: DynamicLayoutNode.Video,
    modifier: Modifier,
    width: Float,
    height: Float = 0f,
) {
    val renderContext = LocalDynamicLayoutRenderContext.current
    val playbackContext = LocalDynamicLayoutPlaybackContext.current
    val baseCornerRadius = getCornerRadius(node, renderContext.mediaAlignsWithText)
    val horizontalCornerInset = baseCornerRadius * renderContext.scaleFactor
    val mediaSize = resolveSize(node, renderContext.mediaSizes)!!
    val mediaWidth = mediaSize.first
    val mediaHeight = mediaSize.second
    var contentHeight = computeScaledWidth(
        width,
        mediaWidth,
        mediaHeight,
        horizontalCornerInset,
    )
    if (node.aspectFill && renderContext.presentation.isFixed) {
        contentHeight = max(contentHeight, height)
    }
    val looping = node.looping
    val palette = LocalDynamicLayoutPalette.current

    Box(
        modifier = modifier
            .height(contentHeight.dp)
            .width(width.dp)
            .padding(horizontal = horizontalCornerInset.dp)
            .then(
                if (!looping) {
                    Modifier.shadowBehind(
                        if (palette != null) FcShadows.createLayer(2, dark = false) else FcShadows.media,
                        createSquircleShape(FcRadii.card),
                    )
                } else {
                    Modifier
                },
            )
            .clip(
                createSquircleShape(
                    when {
                        node.hasCorner -> FcRadii.card
                        !looping -> FcRadii.mediaInner
                        else -> FcRadii.mediaVideo
                    },
                ),
            )
            .background(
                if (!looping) {
                    (
                        palette?.onBackground
                            ?: FcColors.onBackground
                    ).copy(alpha = 0.05f)
                } else {
                    shimmerBaseColor
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The player is created only in non-static presentations with video enabled; otherwise
        // only the styled box is drawn.
        if (!renderContext.presentation.isStatic && !renderContext.videoDisabled) {
            val videoSource = node.videoUrl
            // Non-looping videos play whenever their page is the active current one. Looping
            // videos also need this URL to be both the playback context's `playUrl` and the
            // coordinator's active URL.
            val shouldPlay = playbackContext.isActive &&
                    playbackContext.page == playbackContext.currentPage &&
                    (!node.looping || (playbackContext.playUrl == node.videoUrl && VideoPlaybackCoordinator.activeUrl == node.videoUrl))
            // Records this video as the context's play URL when the player reports an interaction.
            val onInteraction = remember(playbackContext, node) {
                { playbackContext.updatePlayUrl(node.videoUrl) }
            }
            // Stores the size the player reports under the video URL, which `resolveSize` reads on
            // the next composition.
            val onVideoSize = remember(node, renderContext) {
                { videoWidth: Float, videoHeight: Float ->
                    renderContext.mediaSizes[node.videoUrl] = videoWidth to videoHeight
                }
            }
            ExoPlayerComp(
                videoSource,
                Modifier.fillMaxSize(),
                shouldPlay,
                renderContext.scaleFactor,
                onInteraction,
                renderContext.onContentTap,
                node.looping,
                node.aspectFill,
                onVideoSize,
            )
        }
    }
}
